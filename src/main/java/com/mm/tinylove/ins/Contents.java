/*
 * Defines display-ready content types. Four subclasses of AbsStringContent (PlainCT, RoleCT,
 * StatuCT, CityCT) differ only in how display() decorates the stored tag, and TimestampCT differs
 * in how display() formats it. Helper holds Guava Functions that wrap raw strings as typed
 * content, suited to transforming a list of strings. Equality goes through display(), so content
 * of different classes can compare equal. For example, PlainCT("#a#") equals RoleCT("a") because
 * both display "#a#". VoiceCT stands apart: it keeps a URI and inherits identity equality.
 */
package com.mm.tinylove.ins;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.mm.tinylove.utils.MoodUtil;

public class Contents {

    private Contents() {
    }

    public static class Helper {
        public static Function<String, CityCT> TRANS_CITY = new Function<String, Contents.CityCT>() {
            @Override
            public CityCT apply(String input) {
                return new CityCT(input);
            }
        };
        public static Function<String, RoleCT> TRANS_ROLE = new Function<String, Contents.RoleCT>() {
            @Override
            public RoleCT apply(String input) {
                return new RoleCT(input);
            }
        };
        public static Function<String, StatuCT> TRANS_STATU = new Function<String, Contents.StatuCT>() {
            @Override
            public StatuCT apply(String input) {
                return new StatuCT(input);
            }
        };

        public static Function<String, PlainCT> TRANS_PLAIN = new Function<String, Contents.PlainCT>() {
            @Override
            public PlainCT apply(String input) {
                return new PlainCT(input);
            }
        };
    }

    /**
     * The tag is kept exactly as given. toString() returns it raw while display() adds the
     * subclass decoration, so RoleCT("x") prints "x" but displays "#x#".
     */
    public static abstract class AbsStringContent implements IContent {
        String tag;

        AbsStringContent(String t) {
            tag = t;
        }

        @Override
        public String toString() {
            return tag;
        }

        @Override
        public boolean equals(Object o) {
            // Compares against any IContent by rendered text, not by class or raw tag. hashCode
            // uses the same display() value, so equal objects hash alike.
            if (o instanceof IContent)
                return Objects.equal(display(), ((IContent) o).display());
            else
                return false;
        }

        @Override
        public int hashCode() {
            // Depends on display(), as equals does.
            return Objects.hashCode(display());
        }
    }

    public static class PlainCT extends AbsStringContent {

        public PlainCT(String content) {
            super(content);
        }

        @Override
        public String display() {
            return tag;
        }

    }

    public static class RoleCT extends AbsStringContent {

        public RoleCT(String t) {
            super(t);
        }

        @Override
        public String display() {
            return "#" + tag + "#";
        }
    }

    public static class StatuCT extends AbsStringContent {

        public StatuCT(String t) {
            super(t);
        }

        @Override
        public String display() {
            return "【" + tag + "】";
        }
    }

    public static class CityCT extends AbsStringContent {

        public CityCT(String t) {
            super(t);
        }

        @Override
        public String display() {
            return "@" + tag;
        }
    }

    public static class TimestampCT extends AbsStringContent {

        public TimestampCT(String t) {
            super(t);
        }

        @Override
        public String display() {
            // The tag must be a decimal long, because Long.parseLong throws NumberFormatException
            // on anything else. That also affects equals and hashCode, which call display().
            String date = MoodUtil.getHumanReadTime(Long.parseLong(tag));
            return date;
        }
    }

    /**
     * The uri is returned raw by uri() and wrapped as "[voice:uri]" by display().
     */
    public static class VoiceCT implements IContent {

        String uri;

        public VoiceCT(String uri) {
            this.uri = uri;
        }

        @Override
        public String display() {
            return "[voice:" + uri + "]";
        }

        public String uri() {
            return uri;
        }
    }
}
