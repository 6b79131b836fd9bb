/*
 * libndk1: VideoJob's native video core. Decoding, scaling and H.264 encoding go through FFmpeg
 * (libavformat, libavcodec, libswscale); bitmaps are filled through Bitmap.setPixels.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/imgutils.h>
#include <libavutil/opt.h>
#include <libswscale/swscale.h>

/* values of the last parse, as getParmInt reports them */
static int thumbWidth, thumbHeight, sourceWidth, sourceHeight, fps, numFrames;
static int colorFormat = AV_PIX_FMT_NONE;
static uint8_t **thumbs;
static int thumbCount;
static char parsedFile[4096];
static char model[128];

static volatile double progress;
static volatile int aborted;

/* one video stream being decoded */
typedef struct {
    AVFormatContext *fmt;
    AVCodecContext *ctx;
    AVPacket *pkt;
    AVFrame *frame;
    int stream;
    int flushing;
} Decoder;

static void close_decoder(Decoder *d) {
    avcodec_free_context(&d->ctx);
    avformat_close_input(&d->fmt);
    av_packet_free(&d->pkt);
    av_frame_free(&d->frame);
}

/* 0, or a negative code: -1 can't open, -2 no stream info, -3 no video stream, -4 no decoder */
static int open_decoder(const char *path, Decoder *d) {
    const AVCodec *codec = NULL;
    memset(d, 0, sizeof(*d));
    if (avformat_open_input(&d->fmt, path, NULL, NULL) < 0)
        return -1;
    if (avformat_find_stream_info(d->fmt, NULL) < 0) {
        close_decoder(d);
        return -2;
    }
    d->stream = av_find_best_stream(d->fmt, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0);
    if (d->stream < 0 || !codec) {
        close_decoder(d);
        return -3;
    }
    d->ctx = avcodec_alloc_context3(codec);
    d->pkt = av_packet_alloc();
    d->frame = av_frame_alloc();
    if (!d->ctx || !d->pkt || !d->frame
            || avcodec_parameters_to_context(d->ctx, d->fmt->streams[d->stream]->codecpar) < 0
            || avcodec_open2(d->ctx, codec, NULL) < 0) {
        close_decoder(d);
        return -4;
    }
    return 0;
}

/* the next decoded frame in d->frame: 1, 0 at the end (the decoder flushed), negative on error */
static int next_frame(Decoder *d) {
    for (;;) {
        int rc = avcodec_receive_frame(d->ctx, d->frame);
        if (rc == 0)
            return 1;
        if (rc == AVERROR_EOF)
            return 0;
        if (rc != AVERROR(EAGAIN))
            return rc;
        if (d->flushing)
            return 0;
        rc = av_read_frame(d->fmt, d->pkt);
        if (rc < 0) {
            d->flushing = 1;
            avcodec_send_packet(d->ctx, NULL);
            continue;
        }
        if (d->pkt->stream_index == d->stream)
            rc = avcodec_send_packet(d->ctx, d->pkt);
        av_packet_unref(d->pkt);
        if (rc < 0 && rc != AVERROR(EAGAIN) && rc != AVERROR_INVALIDDATA)
            return rc;
    }
}

static int stream_fps(Decoder *d) {
    AVStream *st = d->fmt->streams[d->stream];
    AVRational r = st->avg_frame_rate.num > 0 ? st->avg_frame_rate : st->r_frame_rate;
    int f = r.den > 0 ? (int) (av_q2d(r) + 0.5) : 0;
    return f > 0 ? f : 25;
}

/* scales the decoder's frame into dst (one plane set) at w x h in the given format */
static int scale_frame(AVFrame *src, uint8_t *dst[4], int dstStride[4], int w, int h, enum AVPixelFormat pf) {
    struct SwsContext *sws = sws_getContext(src->width, src->height, src->format, w, h, pf,
                                            SWS_BILINEAR, NULL, NULL, NULL);
    if (!sws)
        return -1;
    sws_scale(sws, (const uint8_t * const *) src->data, src->linesize, 0, src->height, dst, dstStride);
    sws_freeContext(sws);
    return 0;
}

/* puts w x h BGRA pixels (0xAARRGGBB ints on a little-endian machine) into an ARGB_8888 bitmap */
static int put_pixels(JNIEnv *env, jobject bitmap, const uint8_t *bgra, int w, int h) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    int bw = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    int bh = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    int cw = bw < w ? bw : w, ch = bh < h ? bh : h;
    jintArray arr = (*env)->NewIntArray(env, w * ch);
    if (!arr || cw <= 0)
        return -1;
    (*env)->SetIntArrayRegion(env, arr, 0, w * ch, (const jint *) bgra);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
                           arr, 0, w, 0, 0, cw, ch);
    (*env)->DeleteLocalRef(env, arr);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    return 0;
}

static void free_thumbs(void) {
    for (int i = 0; i < thumbCount; i++)
        av_free(thumbs[i]);
    av_freep(&thumbs);
    thumbCount = 0;
}

JNIEXPORT jint JNICALL Java_com_syrorio_rewinder_VideoJob_parseForThumbnails(JNIEnv *env, jobject thiz,
        jstring inputFile, jint width, jint maxDurationSecs) {
    Decoder d;
    const char *path = (*env)->GetStringUTFChars(env, inputFile, NULL);
    int rc = open_decoder(path, &d);
    snprintf(parsedFile, sizeof(parsedFile), "%s", path);
    (*env)->ReleaseStringUTFChars(env, inputFile, path);
    progress = 0;
    if (rc < 0)
        return rc;

    free_thumbs();
    sourceWidth = d.ctx->width;
    sourceHeight = d.ctx->height;
    colorFormat = d.ctx->pix_fmt;
    fps = stream_fps(&d);
    thumbWidth = width & ~1;
    thumbHeight = (int) ((double) thumbWidth * sourceHeight / sourceWidth + 0.5) & ~1;
    if (thumbHeight < 2)
        thumbHeight = 2;

    int maxFrames = maxDurationSecs * fps;
    AVStream *st = d.fmt->streams[d.stream];
    int expected = st->nb_frames > 0 ? (int) st->nb_frames
                 : d.fmt->duration > 0 ? (int) (d.fmt->duration * fps / AV_TIME_BASE) : maxFrames;
    if (expected > maxFrames || expected <= 0)
        expected = maxFrames;
    thumbs = av_calloc(maxFrames, sizeof(*thumbs));

    int size = thumbWidth * thumbHeight * 4;
    while (thumbCount < maxFrames && (rc = next_frame(&d)) > 0) {
        uint8_t *dst[4] = { av_malloc(size) };
        int stride[4] = { thumbWidth * 4 };
        if (!dst[0] || scale_frame(d.frame, dst, stride, thumbWidth, thumbHeight, AV_PIX_FMT_BGRA) < 0) {
            av_free(dst[0]);
            rc = -5;
            break;
        }
        thumbs[thumbCount++] = dst[0];
        progress = thumbCount >= expected ? 99 : 100.0 * thumbCount / expected;
    }
    close_decoder(&d);
    numFrames = thumbCount;
    progress = 100;
    fprintf(stderr, "ndk1 (%s): parsed %s, %dx%d at %d fps, %d frames\n", model, parsedFile,
            sourceWidth, sourceHeight, fps, numFrames);
    return rc < 0 ? rc : 0;
}

JNIEXPORT jint JNICALL Java_com_syrorio_rewinder_VideoJob_getParmInt(JNIEnv *env, jobject thiz, jstring parm) {
    const char *name = (*env)->GetStringUTFChars(env, parm, NULL);
    int v = -1;
    if (!strcmp(name, "thumbWidth")) v = thumbWidth;
    else if (!strcmp(name, "thumbHeight")) v = thumbHeight;
    else if (!strcmp(name, "sourceWidth")) v = sourceWidth;
    else if (!strcmp(name, "sourceHeight")) v = sourceHeight;
    else if (!strcmp(name, "fps")) v = fps;
    else if (!strcmp(name, "numFrames")) v = numFrames;
    else if (!strcmp(name, "colorFormat")) v = colorFormat;
    else if (!strcmp(name, "encoderColorFmt")) {
        const AVCodec *enc = avcodec_find_encoder(AV_CODEC_ID_H264);
        v = enc && enc->pix_fmts ? enc->pix_fmts[0] : AV_PIX_FMT_NONE;
    }
    (*env)->ReleaseStringUTFChars(env, parm, name);
    return v;
}

JNIEXPORT jint JNICALL Java_com_syrorio_rewinder_VideoJob_getFrame(JNIEnv *env, jobject thiz, jint n, jobject bitmap) {
    if (n < 0 || n >= thumbCount)
        return 1;
    return put_pixels(env, bitmap, thumbs[n], thumbWidth, thumbHeight) ? 2 : 0;
}

JNIEXPORT jint JNICALL Java_com_syrorio_rewinder_VideoJob_getTestFrame(JNIEnv *env, jobject thiz, jobject bitmap) {
    Decoder d;
    int rc = open_decoder(parsedFile, &d);
    if (rc < 0)
        return rc;
    rc = next_frame(&d) > 0 ? 0 : -6;
    if (rc == 0) {
        int w = d.frame->width, h = d.frame->height;
        uint8_t *dst[4] = { av_malloc(w * h * 4) };
        int stride[4] = { w * 4 };
        rc = dst[0] && scale_frame(d.frame, dst, stride, w, h, AV_PIX_FMT_BGRA) == 0
             ? put_pixels(env, bitmap, dst[0], w, h) : -5;
        av_free(dst[0]);
    }
    close_decoder(&d);
    return rc;
}

/* The raw trailer file: two ints (width, height), then YUV420P frames of that size. */
JNIEXPORT jint JNICALL Java_com_syrorio_rewinder_VideoJob_decodeVideo(JNIEnv *env, jobject thiz,
        jstring videoInputFile, jstring rawOutputFile) {
    Decoder d;
    const char *in = (*env)->GetStringUTFChars(env, videoInputFile, NULL);
    const char *out = (*env)->GetStringUTFChars(env, rawOutputFile, NULL);
    int rc = open_decoder(in, &d), opened = rc == 0;
    FILE *f = rc < 0 ? NULL : fopen(out, "wb");
    if (rc == 0 && !f)
        rc = -7;
    if (rc == 0) {
        int hdr[2] = { d.ctx->width & ~1, d.ctx->height & ~1 };
        int size = av_image_get_buffer_size(AV_PIX_FMT_YUV420P, hdr[0], hdr[1], 1);
        uint8_t *buf = av_malloc(size), *dst[4];
        int stride[4];
        av_image_fill_arrays(dst, stride, buf, AV_PIX_FMT_YUV420P, hdr[0], hdr[1], 1);
        fwrite(hdr, sizeof(hdr), 1, f);
        while ((rc = next_frame(&d)) > 0) {
            scale_frame(d.frame, dst, stride, hdr[0], hdr[1], AV_PIX_FMT_YUV420P);
            fwrite(buf, size, 1, f);
        }
        av_free(buf);
    }
    if (f)
        fclose(f);
    if (opened)
        close_decoder(&d);
    (*env)->ReleaseStringUTFChars(env, videoInputFile, in);
    (*env)->ReleaseStringUTFChars(env, rawOutputFile, out);
    return rc < 0 ? rc : 0;
}

/* sends one frame (NULL flushes) and writes what the encoder gives as a raw H.264 stream */
static int encode(AVCodecContext *enc, AVFrame *frame, AVPacket *pkt, FILE *out) {
    int rc = avcodec_send_frame(enc, frame);
    while (rc >= 0) {
        rc = avcodec_receive_packet(enc, pkt);
        if (rc == AVERROR(EAGAIN) || rc == AVERROR_EOF)
            return 0;
        if (rc < 0)
            break;
        fwrite(pkt->data, 1, pkt->size, out);
        av_packet_unref(pkt);
    }
    return rc;
}

JNIEXPORT jint JNICALL Java_com_syrorio_rewinder_VideoJob_encodeFrames(JNIEnv *env, jobject thiz,
        jstring inputFile, jstring outputFile, jstring trailerFile, jintArray framesArr,
        jint outWidth, jint outHeight, jint outFps, jint bitrate) {
    const char *in = (*env)->GetStringUTFChars(env, inputFile, NULL);
    const char *outPath = (*env)->GetStringUTFChars(env, outputFile, NULL);
    const char *trailer = (*env)->GetStringUTFChars(env, trailerFile, NULL);
    int count = (*env)->GetArrayLength(env, framesArr);
    jint *frames = (*env)->GetIntArrayElements(env, framesArr, NULL);
    int w = outWidth & ~1, h = outHeight & ~1, maxIdx = -1, rc = 0, done = 0;
    int th[2] = { 0, 0 }, tsize = 0, tcount = 0;
    char tmpPath[4200];
    FILE *tmp = NULL, *tf = NULL, *out = NULL;
    AVCodecContext *enc = NULL;
    AVFrame *frame = av_frame_alloc();
    AVPacket *pkt = av_packet_alloc();
    Decoder d;

    aborted = 0;
    progress = 0;
    for (int i = 0; i < count; i++)
        if (frames[i] > maxIdx)
            maxIdx = frames[i];
    frame->width = w;
    frame->height = h;
    frame->format = AV_PIX_FMT_YUV420P;
    int size = av_image_get_buffer_size(AV_PIX_FMT_YUV420P, w, h, 1);
    if (w <= 0 || h <= 0 || av_frame_get_buffer(frame, 0) < 0) {
        rc = -8;
        goto end;
    }

    /* the trailer's frame count, from its raw file's size */
    tf = fopen(trailer, "rb");
    if (tf && fread(th, sizeof(th), 1, tf) == 1 && th[0] > 0 && th[1] > 0) {
        tsize = av_image_get_buffer_size(AV_PIX_FMT_YUV420P, th[0], th[1], 1);
        fseek(tf, 0, SEEK_END);
        tcount = (int) ((ftell(tf) - sizeof(th)) / tsize);
        fseek(tf, sizeof(th), SEEK_SET);
    }
    int total = maxIdx + 1 + count + tcount;

    /* pass 1: the source frames up to the highest listed, scaled, into a temporary file */
    rc = open_decoder(in, &d);
    if (rc < 0)
        goto end;
    if (outFps <= 0)
        outFps = stream_fps(&d);
    snprintf(tmpPath, sizeof(tmpPath), "%s.yuv", outPath);
    tmp = fopen(tmpPath, "w+b");
    int decoded = 0;
    while (tmp && !aborted && decoded <= maxIdx && (rc = next_frame(&d)) > 0) {
        scale_frame(d.frame, frame->data, frame->linesize, w, h, AV_PIX_FMT_YUV420P);
        for (int p = 0; p < 3; p++)
            for (int y = 0; y < (p ? h / 2 : h); y++)
                fwrite(frame->data[p] + y * frame->linesize[p], 1, p ? w / 2 : w, tmp);
        decoded++;
        progress = 100.0 * ++done / total;
    }
    close_decoder(&d);
    if (!tmp || rc < 0) {
        rc = -7;
        goto end;
    }

    /* pass 2: the listed frames, then the trailer's, into H.264 */
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_H264);
    enc = codec ? avcodec_alloc_context3(codec) : NULL;
    out = fopen(outPath, "wb");
    if (!enc || !out) {
        rc = -9;
        goto end;
    }
    enc->width = w;
    enc->height = h;
    enc->pix_fmt = AV_PIX_FMT_YUV420P;
    enc->time_base = (AVRational) { 1, outFps };
    enc->framerate = (AVRational) { outFps, 1 };
    enc->bit_rate = bitrate;
    enc->max_b_frames = 0;
    enc->gop_size = outFps;
    av_opt_set(enc->priv_data, "preset", "veryfast", 0);
    if (avcodec_open2(enc, codec, NULL) < 0) {
        rc = -9;
        goto end;
    }
    uint8_t *buf = av_malloc(size > tsize ? size : tsize);
    int64_t pts = 0;
    for (int i = 0; rc >= 0 && i < count + tcount; i++) {
        if (aborted) {
            rc = -10;
            break;
        }
        av_frame_make_writable(frame);
        if (i < count) {
            /* a frame the source doesn't hold repeats the last one there is */
            int idx = frames[i] < decoded ? frames[i] : decoded - 1;
            fseek(tmp, (long) idx * size, SEEK_SET);
            if (idx < 0 || fread(buf, size, 1, tmp) != 1)
                continue;
            uint8_t *src[4];
            int stride[4];
            av_image_fill_arrays(src, stride, buf, AV_PIX_FMT_YUV420P, w, h, 1);
            av_image_copy(frame->data, frame->linesize, (const uint8_t **) src, stride, AV_PIX_FMT_YUV420P, w, h);
        } else {
            if (fread(buf, tsize, 1, tf) != 1)
                break;
            AVFrame tfr = { .width = th[0], .height = th[1], .format = AV_PIX_FMT_YUV420P };
            av_image_fill_arrays(tfr.data, tfr.linesize, buf, AV_PIX_FMT_YUV420P, th[0], th[1], 1);
            scale_frame(&tfr, frame->data, frame->linesize, w, h, AV_PIX_FMT_YUV420P);
        }
        frame->pts = pts++;
        rc = encode(enc, frame, pkt, out);
        progress = 100.0 * ++done / total;
    }
    av_free(buf);
    if (rc >= 0)
        rc = encode(enc, NULL, pkt, out);
    if (rc >= 0) {
        static const uint8_t endOfStream[] = { 0, 0, 0, 1, 0x0b };
        fwrite(endOfStream, 1, sizeof(endOfStream), out);
        rc = 0;
    }

end:
    if (out)
        fclose(out);
    if (tmp) {
        fclose(tmp);
        remove(tmpPath);
    }
    if (tf)
        fclose(tf);
    if (rc != 0 && out)
        remove(outPath);
    avcodec_free_context(&enc);
    av_frame_free(&frame);
    av_packet_free(&pkt);
    (*env)->ReleaseIntArrayElements(env, framesArr, frames, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, inputFile, in);
    (*env)->ReleaseStringUTFChars(env, outputFile, outPath);
    (*env)->ReleaseStringUTFChars(env, trailerFile, trailer);
    if (rc == 0)
        progress = 100;
    fprintf(stderr, "ndk1 (%s): encodeFrames %d frames + %d trailer frames, rc %d\n", model, count, tcount, rc);
    return rc;
}

/* Appends file 2's 16-bit PCM to file 1, resampled (linearly) to rate1 and mapped to channels1. */
JNIEXPORT jint JNICALL Java_com_syrorio_rewinder_VideoJob_appendAudio(JNIEnv *env, jobject thiz,
        jstring inputFile1, jint rate1, jint channels1, jstring inputFile2, jint rate2, jint channels2) {
    if (rate1 <= 0 || channels1 <= 0 || rate2 <= 0 || channels2 <= 0)
        return -1;
    const char *p1 = (*env)->GetStringUTFChars(env, inputFile1, NULL);
    const char *p2 = (*env)->GetStringUTFChars(env, inputFile2, NULL);
    FILE *f1 = fopen(p1, "ab"), *f2 = fopen(p2, "rb");
    (*env)->ReleaseStringUTFChars(env, inputFile1, p1);
    (*env)->ReleaseStringUTFChars(env, inputFile2, p2);
    int rc = -2;
    if (f1 && f2) {
        fseek(f2, 0, SEEK_END);
        long n2 = ftell(f2) / (2 * channels2);
        fseek(f2, 0, SEEK_SET);
        int16_t *src = malloc(n2 * 2 * channels2 + 2);
        if (src && fread(src, 2 * channels2, n2, f2) == (size_t) n2) {
            long n1 = (long) ((double) n2 * rate1 / rate2);
            for (long j = 0; j < n1; j++) {
                double pos = (double) j * rate2 / rate1;
                long i = (long) pos;
                double frac = pos - i;
                long k = i + 1 < n2 ? i + 1 : i;
                for (int c = 0; c < channels1; c++) {
                    double v = 0;
                    if (channels1 == 1) {
                        for (int s = 0; s < channels2; s++)
                            v += src[i * channels2 + s] * (1 - frac) + src[k * channels2 + s] * frac;
                        v /= channels2;
                    } else {
                        int s = c < channels2 ? c : channels2 - 1;
                        v = src[i * channels2 + s] * (1 - frac) + src[k * channels2 + s] * frac;
                    }
                    int16_t o = (int16_t) (v < 0 ? v - 0.5 : v + 0.5);
                    fwrite(&o, 2, 1, f1);
                }
            }
            rc = 0;
        }
        free(src);
    }
    if (f1)
        fclose(f1);
    if (f2)
        fclose(f2);
    return rc;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    av_log_set_level(AV_LOG_ERROR);
    return JNI_VERSION_1_6;
}

JNIEXPORT jdouble JNICALL Java_com_syrorio_rewinder_VideoJob_getProgress(JNIEnv *env, jobject thiz) {
    return progress;
}

JNIEXPORT void JNICALL Java_com_syrorio_rewinder_VideoJob_abort(JNIEnv *env, jobject thiz) {
    aborted = 1;
}

JNIEXPORT void JNICALL Java_com_syrorio_rewinder_VideoJob_setModel(JNIEnv *env, jobject thiz, jstring str) {
    const char *s = (*env)->GetStringUTFChars(env, str, NULL);
    snprintf(model, sizeof(model), "%s", s ? s : "");
    (*env)->ReleaseStringUTFChars(env, str, s);
}
