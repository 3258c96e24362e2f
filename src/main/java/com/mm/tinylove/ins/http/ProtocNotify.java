package com.mm.tinylove.ins.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.mm.exchange.proto.ExCommon;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocNotify {

    static Logger LOG = LoggerFactory.getLogger(ProtocNotify.class);

    /**
     * Used as a concurrent set: each key maps to itself, and getNotifys returns the values.
     */
    private static ConcurrentMap<INotify, INotify> s_notifys = new MapMaker().concurrencyLevel(4).makeMap();

    /**
     * 调用线程有Looper时包装为Handler,回调会在该线程中执行
     *
     * @param notify n
     */
    public static void register(INotify notify) {
        // Without a Looper, the callback runs on whatever thread parses the response.
        if (Looper.myLooper() != null) {
            NotifyHandle nh = new NotifyHandle(notify, Looper.myLooper());
            // Equality goes by the wrapped notify, so registering the same listener again keeps
            // one entry. put swaps in the newest handle, bound to the latest registering thread.
            s_notifys.put(nh, nh);
        } else {
            s_notifys.put(notify, notify);
        }
    }

    public static void unregister(INotify notify) {
        // Matches by the wrapped notify, so a fresh wrapper finds entries that register stored as
        // a NotifyHandle. It is bound to the main Looper, as this thread may have none. Entries
        // that register stored unwrapped are removed as themselves.
        s_notifys.remove(new NotifyHandle(notify, Looper.getMainLooper()));
        s_notifys.remove(notify);
    }

    /**
     * <p><b>此list还有可能为空</b></p>
     *
     * @return 已注册的通知
     */
    public static List<INotify> getNotifys() {
        // Returns a copy, so callers may iterate while others register or unregister. The empty
        // case is immutable.
        return s_notifys.size() != 0 ? Lists.newArrayList(s_notifys.values()) : ImmutableList.<INotify>of();
    }

    public interface INotify {
        /**
         * 此接口将在handleMessage中中调用
         *
         * @param notify 通知
         */
        void triggerNotify(ExCommon.Notification notify);

        /**
         * 此接口将在handleMessage中中调用
         */
        void cleanNotify();

    }

    /**
     * 把通知转发到注册线程的Looper上
     */
    static class NotifyHandle extends Handler implements INotify {

        /**
         * Binds to the given Looper; register passes the calling thread's, which it checks for
         * first.
         */
        public NotifyHandle(INotify notify, Looper looper) {
            super(looper);
            this.notify = notify;
        }

        INotify notify;

        static final int NOTIFY_MSG = 0;
        static final int NOTIFY_CLEAN_MSG = 1;

        @Override
        public void triggerNotify(ExCommon.Notification notification) {
            Message m = new Message();
            m.what = NOTIFY_MSG;
            m.obj = notification;
            // Posts the message and returns at once; the listener runs later on the Looper thread.
            this.sendMessage(m);
        }

        @Override
        public void cleanNotify() {
            this.sendEmptyMessage(NOTIFY_CLEAN_MSG);
        }

        @Override
        public void handleMessage(Message msg) {
            INotify n = notify;
            // Other message codes are ignored.
            switch (msg.what) {
                case NOTIFY_MSG:
                    n.triggerNotify((ExCommon.Notification) msg.obj);
                    break;
                case NOTIFY_CLEAN_MSG:
                    n.cleanNotify();
                    break;
            }
        }

        @Override
        public int hashCode() {
            // Uses only the wrapped notify, matching equals, so two wrappers of one listener are
            // the same key.
            return Objects.hashCode(notify);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof NotifyHandle) {
                return Objects.equal(this.notify, ((NotifyHandle) o).notify);
            }
            return false;
        }
    }

}
