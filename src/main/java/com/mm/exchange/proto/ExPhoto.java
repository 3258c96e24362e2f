package com.mm.exchange.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

public final class ExPhoto {
    private static Descriptors.FileDescriptor descriptor;
    private static final Descriptors.Descriptor internal_static_com_mm_exchange_proto_ExPhotoRet_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_com_mm_exchange_proto_ExPhotoRet_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_com_mm_exchange_proto_ExMeasure_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_com_mm_exchange_proto_ExMeasure_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_com_mm_exchange_proto_ExTransformRelate_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_com_mm_exchange_proto_ExTransformRelate_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_com_mm_exchange_proto_ExFrom3RD_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_com_mm_exchange_proto_ExFrom3RD_fieldAccessorTable;

    // Builds the file descriptor from its serialized form and resolves the message descriptors.
    static {
        String[] descriptorData = {"\n\rExPhoto.proto\u0012\u0015com.mm.exchange.proto\u001a\u000eExCommon.proto\"\u0083\u0001\n\nExPhotoRet\u0012\u0011\n\tphoto_uri\u0018\u0001 \u0001(\t\u00121\n\u0007measure\u0018\u0003 \u0001(\u000b2 .com.mm.exchange.proto.ExMeasure\u0012/\n\u0003err\u0018\u0002 \u0002(\u000b2\".com.mm.exchange.proto.ExErrorCode\":\n\tExMeasure\u0012\r\n\u0005width\u0018\u0001 \u0001(\u0005\u0012\u000e\n\u0006height\u0018\u0002 \u0001(\u0005\u0012\u000e\n\u0006format\u0018\u0003 \u0001(\t\"_\n\u0011ExTransformRelate\u0012\u0012\n\nrelate_uri\u0018\u0001 \u0002(\t\u0012\u0010\n\bto_width\u0018\u0002 \u0001(\u0005\u0012\u0011\n\tto_height\u0018\u0003 \u0001(\u0005\u0012\u0011\n\tto_format\u0018\u0004 \u0001(\t\"\u001e\n\tExFrom3RD\u0012\u0011\n\tother_uri\u0018\u0001 \u0002(\t"};
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                ExPhoto.descriptor = root;
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[]{ExCommon.getDescriptor()}, assigner);
        internal_static_com_mm_exchange_proto_ExPhotoRet_descriptor = getDescriptor().getMessageTypes().get(0);
        internal_static_com_mm_exchange_proto_ExPhotoRet_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_com_mm_exchange_proto_ExPhotoRet_descriptor, new String[]{"PhotoUri", "Measure", "Err"});
        internal_static_com_mm_exchange_proto_ExMeasure_descriptor = getDescriptor().getMessageTypes().get(1);
        internal_static_com_mm_exchange_proto_ExMeasure_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_com_mm_exchange_proto_ExMeasure_descriptor, new String[]{"Width", "Height", "Format"});
        internal_static_com_mm_exchange_proto_ExTransformRelate_descriptor = getDescriptor().getMessageTypes().get(2);
        internal_static_com_mm_exchange_proto_ExTransformRelate_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_com_mm_exchange_proto_ExTransformRelate_descriptor, new String[]{"RelateUri", "ToWidth", "ToHeight", "ToFormat"});
        internal_static_com_mm_exchange_proto_ExFrom3RD_descriptor = getDescriptor().getMessageTypes().get(3);
        internal_static_com_mm_exchange_proto_ExFrom3RD_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_com_mm_exchange_proto_ExFrom3RD_descriptor, new String[]{"OtherUri"});
        ExCommon.getDescriptor();
    }

    private ExPhoto() {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    public interface ExPhotoRetOrBuilder extends MessageOrBuilder {
        boolean hasPhotoUri();

        String getPhotoUri();

        ByteString getPhotoUriBytes();

        boolean hasMeasure();

        ExMeasure getMeasure();

        ExMeasureOrBuilder getMeasureOrBuilder();

        boolean hasErr();

        ExCommon.ExErrorCode getErr();

        ExCommon.ExErrorCodeOrBuilder getErrOrBuilder();
    }

    public static final class ExPhotoRet extends GeneratedMessage implements ExPhotoRetOrBuilder {
        private static final long serialVersionUID = 0L;
        public static final int PHOTO_URI_FIELD_NUMBER = 1;
        public static Parser<ExPhotoRet> PARSER = new AbstractParser<ExPhotoRet>() {
            public ExPhotoRet parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new ExPhotoRet(input, extensionRegistry);
            }
        };
        public static final int ERR_FIELD_NUMBER = 2;
        public static final int MEASURE_FIELD_NUMBER = 3;
        private static final ExPhotoRet defaultInstance = new ExPhotoRet(true);
        private final UnknownFieldSet unknownFields;
        private int bitField0_;
        private Object photoUri_;
        private ExCommon.ExErrorCode err_;
        private ExMeasure measure_;
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;

        static {
            defaultInstance.initFields();
        }

        private ExPhotoRet(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private ExPhotoRet(boolean noInit) {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static ExPhotoRet getDefaultInstance() {
            return defaultInstance;
        }

        public ExPhotoRet getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private ExPhotoRet(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            initFields();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            boolean done = false;
            try {
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;

                        case 10:
                            ByteString bs = input.readBytes();
                            this.bitField0_ |= 1;
                            this.photoUri_ = bs;
                            break;

                        case 18:
                            ExCommon.ExErrorCode.Builder subBuilder = (this.bitField0_ & 4) == 4 ? this.err_.toBuilder() : null;
                            this.err_ = input.readMessage(ExCommon.ExErrorCode.parser(), extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(this.err_);
                                this.err_ = subBuilder.buildPartial();
                            }
                            this.bitField0_ |= 4;
                            break;

                        case 26:
                            ExMeasure.Builder subBuilder2 = (this.bitField0_ & 2) == 2 ? this.measure_.toBuilder() : null;
                            this.measure_ = input.readMessage(ExMeasure.PARSER, extensionRegistry);
                            if (subBuilder2 != null) {
                                subBuilder2.mergeFrom(this.measure_);
                                this.measure_ = subBuilder2.buildPartial();
                            }
                            this.bitField0_ |= 2;
                            break;

                        default:
                            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return ExPhoto.internal_static_com_mm_exchange_proto_ExPhotoRet_descriptor;
        }

        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return ExPhoto.internal_static_com_mm_exchange_proto_ExPhotoRet_fieldAccessorTable.ensureFieldAccessorsInitialized(ExPhotoRet.class, Builder.class);
        }

        public Parser<ExPhotoRet> getParserForType() {
            return PARSER;
        }

        public boolean hasPhotoUri() {
            return (this.bitField0_ & 0x1) == 1;
        }

        public String getPhotoUri() {
            Object ref = this.photoUri_;
            if ((ref instanceof String)) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.photoUri_ = s;
            }
            return s;
        }

        public ByteString getPhotoUriBytes() {
            Object ref = this.photoUri_;
            if ((ref instanceof String)) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.photoUri_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        public boolean hasMeasure() {
            return (this.bitField0_ & 0x2) == 2;
        }

        public ExMeasure getMeasure() {
            return this.measure_;
        }

        public ExMeasureOrBuilder getMeasureOrBuilder() {
            return this.measure_;
        }

        public boolean hasErr() {
            return (this.bitField0_ & 0x4) == 4;
        }

        public ExCommon.ExErrorCode getErr() {
            return this.err_;
        }

        public ExCommon.ExErrorCodeOrBuilder getErrOrBuilder() {
            return this.err_;
        }

        private void initFields() {
            this.photoUri_ = "";
            this.measure_ = ExMeasure.getDefaultInstance();
            this.err_ = ExCommon.ExErrorCode.getDefaultInstance();
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            if (!hasErr()) {
                this.memoizedIsInitialized = 0;
                return false;
            }
            if (!getErr().isInitialized()) {
                this.memoizedIsInitialized = 0;
                return false;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if ((this.bitField0_ & 0x1) == 1) {
                output.writeBytes(1, getPhotoUriBytes());
            }
            if ((this.bitField0_ & 0x4) == 4) {
                output.writeMessage(2, this.err_);
            }
            if ((this.bitField0_ & 0x2) == 2) {
                output.writeMessage(3, this.measure_);
            }
            getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if ((this.bitField0_ & 0x1) == 1) {
                size += CodedOutputStream.computeBytesSize(1, getPhotoUriBytes());
            }
            if ((this.bitField0_ & 0x4) == 4) {
                size += CodedOutputStream.computeMessageSize(2, this.err_);
            }
            if ((this.bitField0_ & 0x2) == 2) {
                size += CodedOutputStream.computeMessageSize(3, this.measure_);
            }
            size += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size;
            return size;
        }

        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static ExPhotoRet parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ExPhotoRet parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ExPhotoRet parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ExPhotoRet parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ExPhotoRet parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ExPhotoRet parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static ExPhotoRet parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static ExPhotoRet parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static ExPhotoRet parseFrom(CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ExPhotoRet parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(ExPhotoRet prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        protected Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements ExPhoto.ExPhotoRetOrBuilder {
            private int bitField0_;
            private Object photoUri_ = "";

            private SingleFieldBuilder<ExMeasure, ExMeasure.Builder, ExMeasureOrBuilder> measureBuilder_;
            private ExMeasure measure_ = ExMeasure.getDefaultInstance();

            private SingleFieldBuilder<ExCommon.ExErrorCode, ExCommon.ExErrorCode.Builder, ExCommon.ExErrorCodeOrBuilder> errBuilder_;
            private ExCommon.ExErrorCode err_ = ExCommon.ExErrorCode.getDefaultInstance();

            public static final Descriptors.Descriptor getDescriptor() {
                return ExPhoto.internal_static_com_mm_exchange_proto_ExPhotoRet_descriptor;
            }

            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return ExPhoto.internal_static_com_mm_exchange_proto_ExPhotoRet_fieldAccessorTable.ensureFieldAccessorsInitialized(ExPhotoRet.class, Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (ExPhoto.ExPhotoRet.alwaysUseFieldBuilders) {
                    getMeasureFieldBuilder();
                    getErrFieldBuilder();
                }
            }

            private static Builder create() {
                return new Builder();
            }

            public Builder clear() {
                super.clear();
                this.photoUri_ = "";
                this.bitField0_ &= -2;
                if (this.measureBuilder_ == null) {
                    this.measure_ = ExMeasure.getDefaultInstance();
                } else {
                    this.measureBuilder_.clear();
                }
                this.bitField0_ &= -3;
                if (this.errBuilder_ == null) {
                    this.err_ = ExCommon.ExErrorCode.getDefaultInstance();
                } else {
                    this.errBuilder_.clear();
                }
                this.bitField0_ &= -5;
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return ExPhoto.internal_static_com_mm_exchange_proto_ExPhotoRet_descriptor;
            }

            public ExPhoto.ExPhotoRet getDefaultInstanceForType() {
                return ExPhoto.ExPhotoRet.getDefaultInstance();
            }

            public ExPhoto.ExPhotoRet build() {
                ExPhoto.ExPhotoRet result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public ExPhoto.ExPhotoRet buildPartial() {
                ExPhoto.ExPhotoRet result = new ExPhoto.ExPhotoRet(this);
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x1) == 1) {
                    to_bitField0_ |= 1;
                }
                result.photoUri_ = this.photoUri_;
                if ((from_bitField0_ & 0x2) == 2) {
                    to_bitField0_ |= 2;
                }
                if (this.measureBuilder_ == null) {
                    result.measure_ = this.measure_;
                } else {
                    result.measure_ = this.measureBuilder_.build();
                }
                if ((from_bitField0_ & 0x4) == 4) {
                    to_bitField0_ |= 4;
                }
                if (this.errBuilder_ == null) {
                    result.err_ = this.err_;
                } else {
                    result.err_ = this.errBuilder_.build();
                }
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            public Builder mergeFrom(com.google.protobuf.Message other) {
                if ((other instanceof ExPhoto.ExPhotoRet)) {
                    return mergeFrom((ExPhoto.ExPhotoRet) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(ExPhoto.ExPhotoRet other) {
                if (other == ExPhoto.ExPhotoRet.getDefaultInstance()) {
                    return this;
                }
                if (other.hasPhotoUri()) {
                    this.bitField0_ |= 1;
                    this.photoUri_ = other.photoUri_;
                    onChanged();
                }
                if (other.hasMeasure()) {
                    mergeMeasure(other.getMeasure());
                }
                if (other.hasErr()) {
                    mergeErr(other.getErr());
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public final boolean isInitialized() {
                if (!hasErr()) {
                    return false;
                }
                return getErr().isInitialized();
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                ExPhoto.ExPhotoRet parsedMessage = null;
                try {
                    parsedMessage = ExPhoto.ExPhotoRet.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ExPhoto.ExPhotoRet) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public boolean hasPhotoUri() {
                return (this.bitField0_ & 0x1) == 1;
            }

            public String getPhotoUri() {
                Object ref = this.photoUri_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        this.photoUri_ = s;
                    }
                    return s;
                }
                return (String) ref;
            }

            public ByteString getPhotoUriBytes() {
                Object ref = this.photoUri_;
                if ((ref instanceof String)) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.photoUri_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public Builder setPhotoUri(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.photoUri_ = value;
                onChanged();
                return this;
            }

            public Builder clearPhotoUri() {
                this.bitField0_ &= -2;
                this.photoUri_ = ExPhoto.ExPhotoRet.getDefaultInstance().getPhotoUri();
                onChanged();
                return this;
            }

            public Builder setPhotoUriBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.photoUri_ = value;
                onChanged();
                return this;
            }

            public boolean hasMeasure() {
                return (this.bitField0_ & 0x2) == 2;
            }

            public ExMeasure getMeasure() {
                if (this.measureBuilder_ == null) {
                    return this.measure_;
                }
                return this.measureBuilder_.getMessage();
            }

            public Builder setMeasure(ExMeasure value) {
                if (this.measureBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    this.measure_ = value;
                    onChanged();
                } else {
                    this.measureBuilder_.setMessage(value);
                }
                this.bitField0_ |= 2;
                return this;
            }

            public Builder setMeasure(ExMeasure.Builder builderForValue) {
                if (this.measureBuilder_ == null) {
                    this.measure_ = builderForValue.build();
                    onChanged();
                } else {
                    this.measureBuilder_.setMessage(builderForValue.build());
                }
                this.bitField0_ |= 2;
                return this;
            }

            public Builder mergeMeasure(ExMeasure value) {
                if (this.measureBuilder_ == null) {
                    if (((this.bitField0_ & 0x2) == 2) && (this.measure_ != ExMeasure.getDefaultInstance())) {
                        this.measure_ = ExMeasure.newBuilder(this.measure_).mergeFrom(value).buildPartial();
                    } else {
                        this.measure_ = value;
                    }
                    onChanged();
                } else {
                    this.measureBuilder_.mergeFrom(value);
                }
                this.bitField0_ |= 2;
                return this;
            }

            public Builder clearMeasure() {
                if (this.measureBuilder_ == null) {
                    this.measure_ = ExMeasure.getDefaultInstance();
                    onChanged();
                } else {
                    this.measureBuilder_.clear();
                }
                this.bitField0_ &= -3;
                return this;
            }

            public ExMeasure.Builder getMeasureBuilder() {
                this.bitField0_ |= 2;
                onChanged();
                return (ExMeasure.Builder) getMeasureFieldBuilder().getBuilder();
            }

            public ExMeasureOrBuilder getMeasureOrBuilder() {
                if (this.measureBuilder_ != null) {
                    return this.measureBuilder_.getMessageOrBuilder();
                }
                return this.measure_;
            }

            private SingleFieldBuilder<ExMeasure, ExMeasure.Builder, ExMeasureOrBuilder> getMeasureFieldBuilder() {
                if (this.measureBuilder_ == null) {
                    this.measureBuilder_ = new SingleFieldBuilder<>(getMeasure(), getParentForChildren(), isClean());

                    this.measure_ = null;
                }
                return this.measureBuilder_;
            }

            public boolean hasErr() {
                return (this.bitField0_ & 0x4) == 4;
            }

            public ExCommon.ExErrorCode getErr() {
                if (this.errBuilder_ == null) {
                    return this.err_;
                }
                return this.errBuilder_.getMessage();
            }

            public Builder setErr(ExCommon.ExErrorCode value) {
                if (this.errBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    this.err_ = value;
                    onChanged();
                } else {
                    this.errBuilder_.setMessage(value);
                }
                this.bitField0_ |= 4;
                return this;
            }

            public Builder setErr(ExCommon.ExErrorCode.Builder builderForValue) {
                if (this.errBuilder_ == null) {
                    this.err_ = builderForValue.build();
                    onChanged();
                } else {
                    this.errBuilder_.setMessage(builderForValue.build());
                }
                this.bitField0_ |= 4;
                return this;
            }

            public Builder mergeErr(ExCommon.ExErrorCode value) {
                if (this.errBuilder_ == null) {
                    if (((this.bitField0_ & 0x4) == 4) && (this.err_ != ExCommon.ExErrorCode.getDefaultInstance())) {
                        this.err_ = ExCommon.ExErrorCode.newBuilder(this.err_).mergeFrom(value).buildPartial();
                    } else {
                        this.err_ = value;
                    }
                    onChanged();
                } else {
                    this.errBuilder_.mergeFrom(value);
                }
                this.bitField0_ |= 4;
                return this;
            }

            public Builder clearErr() {
                if (this.errBuilder_ == null) {
                    this.err_ = ExCommon.ExErrorCode.getDefaultInstance();
                    onChanged();
                } else {
                    this.errBuilder_.clear();
                }
                this.bitField0_ &= -5;
                return this;
            }

            public ExCommon.ExErrorCode.Builder getErrBuilder() {
                this.bitField0_ |= 4;
                onChanged();
                return (ExCommon.ExErrorCode.Builder) getErrFieldBuilder().getBuilder();
            }

            public ExCommon.ExErrorCodeOrBuilder getErrOrBuilder() {
                if (this.errBuilder_ != null) {
                    return this.errBuilder_.getMessageOrBuilder();
                }
                return this.err_;
            }

            private SingleFieldBuilder<ExCommon.ExErrorCode, ExCommon.ExErrorCode.Builder, ExCommon.ExErrorCodeOrBuilder> getErrFieldBuilder() {
                if (this.errBuilder_ == null) {
                    this.errBuilder_ = new SingleFieldBuilder<>(getErr(), getParentForChildren(), isClean());

                    this.err_ = null;
                }
                return this.errBuilder_;
            }
        }
    }

    public interface ExMeasureOrBuilder extends MessageOrBuilder {
        boolean hasWidth();

        int getWidth();

        boolean hasHeight();

        int getHeight();

        boolean hasFormat();

        String getFormat();

        ByteString getFormatBytes();
    }

    public static final class ExMeasure extends GeneratedMessage implements ExMeasureOrBuilder {
        private static final long serialVersionUID = 0L;
        public static final int WIDTH_FIELD_NUMBER = 1;
        public static Parser<ExMeasure> PARSER = new AbstractParser<ExMeasure>() {
            public ExMeasure parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new ExMeasure(input, extensionRegistry);
            }
        };
        public static final int HEIGHT_FIELD_NUMBER = 2;
        public static final int FORMAT_FIELD_NUMBER = 3;
        private static final ExMeasure defaultInstance = new ExMeasure(true);
        private final UnknownFieldSet unknownFields;
        private int bitField0_;
        private int width_;
        private int height_;
        private Object format_;
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;

        static {
            defaultInstance.initFields();
        }

        private ExMeasure(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private ExMeasure(boolean noInit) {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static ExMeasure getDefaultInstance() {
            return defaultInstance;
        }

        public ExMeasure getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private ExMeasure(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            initFields();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            boolean done = false;
            try {
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;

                        case 8:
                            this.bitField0_ |= 1;
                            this.width_ = input.readInt32();
                            break;

                        case 16:
                            this.bitField0_ |= 2;
                            this.height_ = input.readInt32();
                            break;

                        case 26:
                            ByteString bs = input.readBytes();
                            this.bitField0_ |= 4;
                            this.format_ = bs;
                            break;

                        default:
                            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return ExPhoto.internal_static_com_mm_exchange_proto_ExMeasure_descriptor;
        }

        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return ExPhoto.internal_static_com_mm_exchange_proto_ExMeasure_fieldAccessorTable.ensureFieldAccessorsInitialized(ExMeasure.class, Builder.class);
        }

        public Parser<ExMeasure> getParserForType() {
            return PARSER;
        }

        public boolean hasWidth() {
            return (this.bitField0_ & 0x1) == 1;
        }

        public int getWidth() {
            return this.width_;
        }

        public boolean hasHeight() {
            return (this.bitField0_ & 0x2) == 2;
        }

        public int getHeight() {
            return this.height_;
        }

        public boolean hasFormat() {
            return (this.bitField0_ & 0x4) == 4;
        }

        public String getFormat() {
            Object ref = this.format_;
            if ((ref instanceof String)) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.format_ = s;
            }
            return s;
        }

        public ByteString getFormatBytes() {
            Object ref = this.format_;
            if ((ref instanceof String)) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.format_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        private void initFields() {
            this.width_ = 0;
            this.height_ = 0;
            this.format_ = "";
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if ((this.bitField0_ & 0x1) == 1) {
                output.writeInt32(1, this.width_);
            }
            if ((this.bitField0_ & 0x2) == 2) {
                output.writeInt32(2, this.height_);
            }
            if ((this.bitField0_ & 0x4) == 4) {
                output.writeBytes(3, getFormatBytes());
            }
            getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if ((this.bitField0_ & 0x1) == 1) {
                size += CodedOutputStream.computeInt32Size(1, this.width_);
            }
            if ((this.bitField0_ & 0x2) == 2) {
                size += CodedOutputStream.computeInt32Size(2, this.height_);
            }
            if ((this.bitField0_ & 0x4) == 4) {
                size += CodedOutputStream.computeBytesSize(3, getFormatBytes());
            }
            size += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size;
            return size;
        }

        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static ExMeasure parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ExMeasure parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ExMeasure parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ExMeasure parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ExMeasure parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ExMeasure parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static ExMeasure parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static ExMeasure parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static ExMeasure parseFrom(CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ExMeasure parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(ExMeasure prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        protected Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements ExPhoto.ExMeasureOrBuilder {
            private int bitField0_;
            private int width_;
            private int height_;
            private Object format_ = "";

            public static final Descriptors.Descriptor getDescriptor() {
                return ExPhoto.internal_static_com_mm_exchange_proto_ExMeasure_descriptor;
            }

            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return ExPhoto.internal_static_com_mm_exchange_proto_ExMeasure_fieldAccessorTable.ensureFieldAccessorsInitialized(ExMeasure.class, Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (ExPhoto.ExMeasure.alwaysUseFieldBuilders) {
                }
            }

            private static Builder create() {
                return new Builder();
            }

            public Builder clear() {
                super.clear();
                this.width_ = 0;
                this.bitField0_ &= -2;
                this.height_ = 0;
                this.bitField0_ &= -3;
                this.format_ = "";
                this.bitField0_ &= -5;
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return ExPhoto.internal_static_com_mm_exchange_proto_ExMeasure_descriptor;
            }

            public ExPhoto.ExMeasure getDefaultInstanceForType() {
                return ExPhoto.ExMeasure.getDefaultInstance();
            }

            public ExPhoto.ExMeasure build() {
                ExPhoto.ExMeasure result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public ExPhoto.ExMeasure buildPartial() {
                ExPhoto.ExMeasure result = new ExPhoto.ExMeasure(this);
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x1) == 1) {
                    to_bitField0_ |= 1;
                }
                result.width_ = this.width_;
                if ((from_bitField0_ & 0x2) == 2) {
                    to_bitField0_ |= 2;
                }
                result.height_ = this.height_;
                if ((from_bitField0_ & 0x4) == 4) {
                    to_bitField0_ |= 4;
                }
                result.format_ = this.format_;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            public Builder mergeFrom(com.google.protobuf.Message other) {
                if ((other instanceof ExPhoto.ExMeasure)) {
                    return mergeFrom((ExPhoto.ExMeasure) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(ExPhoto.ExMeasure other) {
                if (other == ExPhoto.ExMeasure.getDefaultInstance()) {
                    return this;
                }
                if (other.hasWidth()) {
                    setWidth(other.getWidth());
                }
                if (other.hasHeight()) {
                    setHeight(other.getHeight());
                }
                if (other.hasFormat()) {
                    this.bitField0_ |= 4;
                    this.format_ = other.format_;
                    onChanged();
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                ExPhoto.ExMeasure parsedMessage = null;
                try {
                    parsedMessage = ExPhoto.ExMeasure.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ExPhoto.ExMeasure) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public boolean hasWidth() {
                return (this.bitField0_ & 0x1) == 1;
            }

            public int getWidth() {
                return this.width_;
            }

            public Builder setWidth(int value) {
                this.bitField0_ |= 1;
                this.width_ = value;
                onChanged();
                return this;
            }

            public Builder clearWidth() {
                this.bitField0_ &= -2;
                this.width_ = 0;
                onChanged();
                return this;
            }

            public boolean hasHeight() {
                return (this.bitField0_ & 0x2) == 2;
            }

            public int getHeight() {
                return this.height_;
            }

            public Builder setHeight(int value) {
                this.bitField0_ |= 2;
                this.height_ = value;
                onChanged();
                return this;
            }

            public Builder clearHeight() {
                this.bitField0_ &= -3;
                this.height_ = 0;
                onChanged();
                return this;
            }

            public boolean hasFormat() {
                return (this.bitField0_ & 0x4) == 4;
            }

            public String getFormat() {
                Object ref = this.format_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        this.format_ = s;
                    }
                    return s;
                }
                return (String) ref;
            }

            public ByteString getFormatBytes() {
                Object ref = this.format_;
                if ((ref instanceof String)) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.format_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public Builder setFormat(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 4;
                this.format_ = value;
                onChanged();
                return this;
            }

            public Builder clearFormat() {
                this.bitField0_ &= -5;
                this.format_ = ExPhoto.ExMeasure.getDefaultInstance().getFormat();
                onChanged();
                return this;
            }

            public Builder setFormatBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 4;
                this.format_ = value;
                onChanged();
                return this;
            }
        }
    }

    public interface ExTransformRelateOrBuilder extends MessageOrBuilder {
        boolean hasRelateUri();

        String getRelateUri();

        ByteString getRelateUriBytes();

        boolean hasToWidth();

        int getToWidth();

        boolean hasToHeight();

        int getToHeight();

        boolean hasToFormat();

        String getToFormat();

        ByteString getToFormatBytes();
    }

    public static final class ExTransformRelate extends GeneratedMessage implements ExTransformRelateOrBuilder {
        private static final long serialVersionUID = 0L;
        public static final int RELATE_URI_FIELD_NUMBER = 1;
        public static Parser<ExTransformRelate> PARSER = new AbstractParser<ExTransformRelate>() {
            public ExPhoto.ExTransformRelate parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new ExPhoto.ExTransformRelate(input, extensionRegistry);
            }
        };
        public static final int TO_WIDTH_FIELD_NUMBER = 2;
        public static final int TO_HEIGHT_FIELD_NUMBER = 3;
        public static final int TO_FORMAT_FIELD_NUMBER = 4;
        private static final ExTransformRelate defaultInstance = new ExTransformRelate(true);
        private final UnknownFieldSet unknownFields;
        private int bitField0_;
        private Object relateUri_;
        private int toWidth_;
        private int toHeight_;
        private Object toFormat_;
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;

        static {
            defaultInstance.initFields();
        }

        private ExTransformRelate(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private ExTransformRelate(boolean noInit) {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static ExTransformRelate getDefaultInstance() {
            return defaultInstance;
        }

        public ExTransformRelate getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private ExTransformRelate(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            initFields();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            boolean done = false;
            try {
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;

                        case 10:
                            ByteString bs = input.readBytes();
                            this.bitField0_ |= 1;
                            this.relateUri_ = bs;
                            break;

                        case 16:
                            this.bitField0_ |= 2;
                            this.toWidth_ = input.readInt32();
                            break;

                        case 24:
                            this.bitField0_ |= 4;
                            this.toHeight_ = input.readInt32();
                            break;

                        case 34:
                            ByteString bs2 = input.readBytes();
                            this.bitField0_ |= 8;
                            this.toFormat_ = bs2;
                            break;

                        default:
                            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return ExPhoto.internal_static_com_mm_exchange_proto_ExTransformRelate_descriptor;
        }

        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return ExPhoto.internal_static_com_mm_exchange_proto_ExTransformRelate_fieldAccessorTable.ensureFieldAccessorsInitialized(ExTransformRelate.class, Builder.class);
        }

        public Parser<ExTransformRelate> getParserForType() {
            return PARSER;
        }

        public boolean hasRelateUri() {
            return (this.bitField0_ & 0x1) == 1;
        }

        public String getRelateUri() {
            Object ref = this.relateUri_;
            if ((ref instanceof String)) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.relateUri_ = s;
            }
            return s;
        }

        public ByteString getRelateUriBytes() {
            Object ref = this.relateUri_;
            if ((ref instanceof String)) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.relateUri_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        public boolean hasToWidth() {
            return (this.bitField0_ & 0x2) == 2;
        }

        public int getToWidth() {
            return this.toWidth_;
        }

        public boolean hasToHeight() {
            return (this.bitField0_ & 0x4) == 4;
        }

        public int getToHeight() {
            return this.toHeight_;
        }

        public boolean hasToFormat() {
            return (this.bitField0_ & 0x8) == 8;
        }

        public String getToFormat() {
            Object ref = this.toFormat_;
            if ((ref instanceof String)) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.toFormat_ = s;
            }
            return s;
        }

        public ByteString getToFormatBytes() {
            Object ref = this.toFormat_;
            if ((ref instanceof String)) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.toFormat_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        private void initFields() {
            this.relateUri_ = "";
            this.toWidth_ = 0;
            this.toHeight_ = 0;
            this.toFormat_ = "";
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            if (!hasRelateUri()) {
                this.memoizedIsInitialized = 0;
                return false;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if ((this.bitField0_ & 0x1) == 1) {
                output.writeBytes(1, getRelateUriBytes());
            }
            if ((this.bitField0_ & 0x2) == 2) {
                output.writeInt32(2, this.toWidth_);
            }
            if ((this.bitField0_ & 0x4) == 4) {
                output.writeInt32(3, this.toHeight_);
            }
            if ((this.bitField0_ & 0x8) == 8) {
                output.writeBytes(4, getToFormatBytes());
            }
            getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if ((this.bitField0_ & 0x1) == 1) {
                size += CodedOutputStream.computeBytesSize(1, getRelateUriBytes());
            }
            if ((this.bitField0_ & 0x2) == 2) {
                size += CodedOutputStream.computeInt32Size(2, this.toWidth_);
            }
            if ((this.bitField0_ & 0x4) == 4) {
                size += CodedOutputStream.computeInt32Size(3, this.toHeight_);
            }
            if ((this.bitField0_ & 0x8) == 8) {
                size += CodedOutputStream.computeBytesSize(4, getToFormatBytes());
            }
            size += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size;
            return size;
        }

        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static ExTransformRelate parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ExTransformRelate parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ExTransformRelate parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ExTransformRelate parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ExTransformRelate parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ExTransformRelate parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static ExTransformRelate parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static ExTransformRelate parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static ExTransformRelate parseFrom(CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ExTransformRelate parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(ExTransformRelate prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        protected Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements ExPhoto.ExTransformRelateOrBuilder {
            private int bitField0_;
            private Object relateUri_ = "";
            private int toWidth_;
            private int toHeight_;
            private Object toFormat_ = "";

            public static final Descriptors.Descriptor getDescriptor() {
                return ExPhoto.internal_static_com_mm_exchange_proto_ExTransformRelate_descriptor;
            }

            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return ExPhoto.internal_static_com_mm_exchange_proto_ExTransformRelate_fieldAccessorTable.ensureFieldAccessorsInitialized(ExPhoto.ExTransformRelate.class, Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (ExPhoto.ExTransformRelate.alwaysUseFieldBuilders) {
                }
            }

            private static Builder create() {
                return new Builder();
            }

            public Builder clear() {
                super.clear();
                this.relateUri_ = "";
                this.bitField0_ &= -2;
                this.toWidth_ = 0;
                this.bitField0_ &= -3;
                this.toHeight_ = 0;
                this.bitField0_ &= -5;
                this.toFormat_ = "";
                this.bitField0_ &= -9;
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return ExPhoto.internal_static_com_mm_exchange_proto_ExTransformRelate_descriptor;
            }

            public ExPhoto.ExTransformRelate getDefaultInstanceForType() {
                return ExPhoto.ExTransformRelate.getDefaultInstance();
            }

            public ExPhoto.ExTransformRelate build() {
                ExPhoto.ExTransformRelate result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public ExPhoto.ExTransformRelate buildPartial() {
                ExPhoto.ExTransformRelate result = new ExPhoto.ExTransformRelate(this);
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x1) == 1) {
                    to_bitField0_ |= 1;
                }
                result.relateUri_ = this.relateUri_;
                if ((from_bitField0_ & 0x2) == 2) {
                    to_bitField0_ |= 2;
                }
                result.toWidth_ = this.toWidth_;
                if ((from_bitField0_ & 0x4) == 4) {
                    to_bitField0_ |= 4;
                }
                result.toHeight_ = this.toHeight_;
                if ((from_bitField0_ & 0x8) == 8) {
                    to_bitField0_ |= 8;
                }
                result.toFormat_ = this.toFormat_;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            public Builder mergeFrom(com.google.protobuf.Message other) {
                if ((other instanceof ExPhoto.ExTransformRelate)) {
                    return mergeFrom((ExPhoto.ExTransformRelate) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(ExPhoto.ExTransformRelate other) {
                if (other == ExPhoto.ExTransformRelate.getDefaultInstance()) {
                    return this;
                }
                if (other.hasRelateUri()) {
                    this.bitField0_ |= 1;
                    this.relateUri_ = other.relateUri_;
                    onChanged();
                }
                if (other.hasToWidth()) {
                    setToWidth(other.getToWidth());
                }
                if (other.hasToHeight()) {
                    setToHeight(other.getToHeight());
                }
                if (other.hasToFormat()) {
                    this.bitField0_ |= 8;
                    this.toFormat_ = other.toFormat_;
                    onChanged();
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public final boolean isInitialized() {
                if (!hasRelateUri()) {
                    return false;
                }
                return true;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                ExPhoto.ExTransformRelate parsedMessage = null;
                try {
                    parsedMessage = ExPhoto.ExTransformRelate.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ExPhoto.ExTransformRelate) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public boolean hasRelateUri() {
                return (this.bitField0_ & 0x1) == 1;
            }

            public String getRelateUri() {
                Object ref = this.relateUri_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        this.relateUri_ = s;
                    }
                    return s;
                }
                return (String) ref;
            }

            public ByteString getRelateUriBytes() {
                Object ref = this.relateUri_;
                if ((ref instanceof String)) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.relateUri_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public Builder setRelateUri(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.relateUri_ = value;
                onChanged();
                return this;
            }

            public Builder clearRelateUri() {
                this.bitField0_ &= -2;
                this.relateUri_ = ExPhoto.ExTransformRelate.getDefaultInstance().getRelateUri();
                onChanged();
                return this;
            }

            public Builder setRelateUriBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.relateUri_ = value;
                onChanged();
                return this;
            }

            public boolean hasToWidth() {
                return (this.bitField0_ & 0x2) == 2;
            }

            public int getToWidth() {
                return this.toWidth_;
            }

            public Builder setToWidth(int value) {
                this.bitField0_ |= 2;
                this.toWidth_ = value;
                onChanged();
                return this;
            }

            public Builder clearToWidth() {
                this.bitField0_ &= -3;
                this.toWidth_ = 0;
                onChanged();
                return this;
            }

            public boolean hasToHeight() {
                return (this.bitField0_ & 0x4) == 4;
            }

            public int getToHeight() {
                return this.toHeight_;
            }

            public Builder setToHeight(int value) {
                this.bitField0_ |= 4;
                this.toHeight_ = value;
                onChanged();
                return this;
            }

            public Builder clearToHeight() {
                this.bitField0_ &= -5;
                this.toHeight_ = 0;
                onChanged();
                return this;
            }

            public boolean hasToFormat() {
                return (this.bitField0_ & 0x8) == 8;
            }

            public String getToFormat() {
                Object ref = this.toFormat_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        this.toFormat_ = s;
                    }
                    return s;
                }
                return (String) ref;
            }

            public ByteString getToFormatBytes() {
                Object ref = this.toFormat_;
                if ((ref instanceof String)) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.toFormat_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public Builder setToFormat(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 8;
                this.toFormat_ = value;
                onChanged();
                return this;
            }

            public Builder clearToFormat() {
                this.bitField0_ &= -9;
                this.toFormat_ = ExPhoto.ExTransformRelate.getDefaultInstance().getToFormat();
                onChanged();
                return this;
            }

            public Builder setToFormatBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 8;
                this.toFormat_ = value;
                onChanged();
                return this;
            }
        }
    }

    public interface ExFrom3RDOrBuilder extends MessageOrBuilder {
        boolean hasOtherUri();

        String getOtherUri();

        ByteString getOtherUriBytes();
    }

    public static final class ExFrom3RD extends GeneratedMessage implements ExFrom3RDOrBuilder {
        private static final long serialVersionUID = 0L;
        public static final int OTHER_URI_FIELD_NUMBER = 1;
        public static Parser<ExFrom3RD> PARSER = new AbstractParser<ExFrom3RD>() {
            public ExPhoto.ExFrom3RD parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new ExPhoto.ExFrom3RD(input, extensionRegistry);
            }
        };
        private static final ExFrom3RD defaultInstance = new ExFrom3RD(true);
        private final UnknownFieldSet unknownFields;
        private int bitField0_;
        private Object otherUri_;
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;

        static {
            defaultInstance.initFields();
        }

        private ExFrom3RD(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private ExFrom3RD(boolean noInit) {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static ExFrom3RD getDefaultInstance() {
            return defaultInstance;
        }

        public ExFrom3RD getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private ExFrom3RD(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            initFields();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            boolean done = false;
            try {
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;

                        case 10:
                            ByteString bs = input.readBytes();
                            this.bitField0_ |= 1;
                            this.otherUri_ = bs;
                            break;

                        default:
                            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return ExPhoto.internal_static_com_mm_exchange_proto_ExFrom3RD_descriptor;
        }

        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return ExPhoto.internal_static_com_mm_exchange_proto_ExFrom3RD_fieldAccessorTable.ensureFieldAccessorsInitialized(ExFrom3RD.class, Builder.class);
        }

        public Parser<ExFrom3RD> getParserForType() {
            return PARSER;
        }

        public boolean hasOtherUri() {
            return (this.bitField0_ & 0x1) == 1;
        }

        public String getOtherUri() {
            Object ref = this.otherUri_;
            if ((ref instanceof String)) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.otherUri_ = s;
            }
            return s;
        }

        public ByteString getOtherUriBytes() {
            Object ref = this.otherUri_;
            if ((ref instanceof String)) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.otherUri_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        private void initFields() {
            this.otherUri_ = "";
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            if (!hasOtherUri()) {
                this.memoizedIsInitialized = 0;
                return false;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if ((this.bitField0_ & 0x1) == 1) {
                output.writeBytes(1, getOtherUriBytes());
            }
            getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if ((this.bitField0_ & 0x1) == 1) {
                size += CodedOutputStream.computeBytesSize(1, getOtherUriBytes());
            }
            size += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size;
            return size;
        }

        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static ExFrom3RD parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ExFrom3RD parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ExFrom3RD parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ExFrom3RD parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ExFrom3RD parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ExFrom3RD parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static ExFrom3RD parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static ExFrom3RD parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static ExFrom3RD parseFrom(CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ExFrom3RD parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(ExFrom3RD prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        protected Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements ExPhoto.ExFrom3RDOrBuilder {
            private int bitField0_;
            private Object otherUri_ = "";

            public static final Descriptors.Descriptor getDescriptor() {
                return ExPhoto.internal_static_com_mm_exchange_proto_ExFrom3RD_descriptor;
            }

            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return ExPhoto.internal_static_com_mm_exchange_proto_ExFrom3RD_fieldAccessorTable.ensureFieldAccessorsInitialized(ExPhoto.ExFrom3RD.class, Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (ExPhoto.ExFrom3RD.alwaysUseFieldBuilders) {
                }
            }

            private static Builder create() {
                return new Builder();
            }

            public Builder clear() {
                super.clear();
                this.otherUri_ = "";
                this.bitField0_ &= -2;
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return ExPhoto.internal_static_com_mm_exchange_proto_ExFrom3RD_descriptor;
            }

            public ExPhoto.ExFrom3RD getDefaultInstanceForType() {
                return ExPhoto.ExFrom3RD.getDefaultInstance();
            }

            public ExPhoto.ExFrom3RD build() {
                ExPhoto.ExFrom3RD result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public ExPhoto.ExFrom3RD buildPartial() {
                ExPhoto.ExFrom3RD result = new ExPhoto.ExFrom3RD(this);
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x1) == 1) {
                    to_bitField0_ |= 1;
                }
                result.otherUri_ = this.otherUri_;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            public Builder mergeFrom(com.google.protobuf.Message other) {
                if ((other instanceof ExPhoto.ExFrom3RD)) {
                    return mergeFrom((ExPhoto.ExFrom3RD) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(ExPhoto.ExFrom3RD other) {
                if (other == ExPhoto.ExFrom3RD.getDefaultInstance()) {
                    return this;
                }
                if (other.hasOtherUri()) {
                    this.bitField0_ |= 1;
                    this.otherUri_ = other.otherUri_;
                    onChanged();
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public final boolean isInitialized() {
                if (!hasOtherUri()) {
                    return false;
                }
                return true;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                ExPhoto.ExFrom3RD parsedMessage = null;
                try {
                    parsedMessage = ExPhoto.ExFrom3RD.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ExPhoto.ExFrom3RD) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public boolean hasOtherUri() {
                return (this.bitField0_ & 0x1) == 1;
            }

            public String getOtherUri() {
                Object ref = this.otherUri_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        this.otherUri_ = s;
                    }
                    return s;
                }
                return (String) ref;
            }

            public ByteString getOtherUriBytes() {
                Object ref = this.otherUri_;
                if ((ref instanceof String)) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.otherUri_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public Builder setOtherUri(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.otherUri_ = value;
                onChanged();
                return this;
            }

            public Builder clearOtherUri() {
                this.bitField0_ &= -2;
                this.otherUri_ = ExPhoto.ExFrom3RD.getDefaultInstance().getOtherUri();
                onChanged();
                return this;
            }

            public Builder setOtherUriBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.otherUri_ = value;
                onChanged();
                return this;
            }
        }
    }
}
