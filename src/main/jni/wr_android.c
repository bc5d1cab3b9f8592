/*
 * WR_Android: the native decoder behind FFmpegThread. FFmpegLauncher opens a URL with libavformat,
 * decodes its best audio stream, converts it to 16-bit stereo PCM at 44100 Hz for the AudioTrack
 * that FFmpegThread.setupAudioOutput made, and reports titles and subtitle text back to Java.
 */
#include <jni.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/channel_layout.h>
#include <libavutil/opt.h>
#include <libswresample/swresample.h>

#define OUT_RATE 44100
#define OUT_CHANNELS 2
/* callbackWithData drops chunks under 1000 bytes, so PCM goes out in chunks of this size */
#define CHUNK_BYTES 8192
#define MIN_CHUNK_BYTES 1000
#define PROBE_BYTES 16384

static volatile int stop_requested;

typedef struct {
    JNIEnv *env;
    jobject thread;
    jmethodID on_data, on_title, on_subtitle;
    jclass string_class;
    jmethodID string_from_bytes;
    jstring utf8;
    uint8_t chunk[CHUNK_BYTES];
    int chunk_used;
    char *title, *artist;
} Bridge;

static int interrupted(void *unused)
{
    return stop_requested;
}

static void check(Bridge *b)
{
    if ((*b->env)->ExceptionCheck(b->env)) {
        (*b->env)->ExceptionDescribe(b->env);
        (*b->env)->ExceptionClear(b->env);
    }
}

/* new String(bytes, "UTF-8"): the bytes need not be modified UTF-8 as NewStringUTF wants */
static jstring java_string(Bridge *b, const char *text, int length)
{
    JNIEnv *env = b->env;
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) text);
    jstring s = (*env)->NewObject(env, b->string_class, b->string_from_bytes, bytes, b->utf8);
    (*env)->DeleteLocalRef(env, bytes);
    return s;
}

static void send_chunk(Bridge *b, int size)
{
    JNIEnv *env = b->env;
    jbyteArray buf = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, buf, 0, size, (const jbyte *) b->chunk);
    (*env)->CallVoidMethod(env, b->thread, b->on_data, buf, size);
    check(b);
    (*env)->DeleteLocalRef(env, buf);
    b->chunk_used = 0;
}

static void add_pcm(Bridge *b, const uint8_t *pcm, int bytes)
{
    while (bytes > 0) {
        int n = FFMIN(bytes, CHUNK_BYTES - b->chunk_used);
        memcpy(b->chunk + b->chunk_used, pcm, n);
        b->chunk_used += n;
        pcm += n;
        bytes -= n;
        if (b->chunk_used == CHUNK_BYTES)
            send_chunk(b, CHUNK_BYTES);
    }
}

static int changed(char **kept, AVDictionary *metadata, const char *key)
{
    AVDictionaryEntry *e = av_dict_get(metadata, key, NULL, 0);
    const char *now = e ? e->value : NULL;
    if ((now == NULL && *kept == NULL) || (now && *kept && strcmp(now, *kept) == 0))
        return 0;
    av_freep(kept);
    *kept = now ? av_strdup(now) : NULL;
    return 1;
}

/* reports title and artist when they are first known and each time they change */
static void report_title(Bridge *b, AVDictionary *metadata)
{
    int title_changed = changed(&b->title, metadata, "title");
    int artist_changed = changed(&b->artist, metadata, "artist");
    if ((title_changed || artist_changed) && (b->title || b->artist)) {
        JNIEnv *env = b->env;
        const char *title = b->title ? b->title : "", *artist = b->artist ? b->artist : "";
        jstring t = java_string(b, title, strlen(title)), a = java_string(b, artist, strlen(artist));
        (*env)->CallVoidMethod(env, b->thread, b->on_title, t, a);
        check(b);
        (*env)->DeleteLocalRef(env, t);
        (*env)->DeleteLocalRef(env, a);
    }
}

static void report_subtitle(Bridge *b, const AVPacket *packet)
{
    JNIEnv *env = b->env;
    int length = strnlen((const char *) packet->data, packet->size);
    jstring text = java_string(b, (const char *) packet->data, length);
    (*env)->CallVoidMethod(env, b->thread, b->on_subtitle, text);
    check(b);
    (*env)->DeleteLocalRef(env, text);
}

static int convert(Bridge *b, SwrContext *swr, AVFrame *frame)
{
    uint8_t *out = NULL;
    int capacity = swr_get_out_samples(swr, frame ? frame->nb_samples : 0);
    if (capacity <= 0)
        return 0;
    if (av_samples_alloc(&out, NULL, OUT_CHANNELS, capacity, AV_SAMPLE_FMT_S16, 0) < 0)
        return AVERROR(ENOMEM);
    int samples = swr_convert(swr, &out, capacity,
                              frame ? (const uint8_t **) frame->extended_data : NULL,
                              frame ? frame->nb_samples : 0);
    if (samples > 0)
        add_pcm(b, out, samples * OUT_CHANNELS * 2);
    av_freep(&out);
    return samples < 0 ? samples : 0;
}

static int decode(Bridge *b, AVCodecContext *decoder, SwrContext *swr, AVFrame *frame, const AVPacket *packet)
{
    int ret = avcodec_send_packet(decoder, packet);
    if (ret < 0 && ret != AVERROR_EOF)
        return ret;
    while ((ret = avcodec_receive_frame(decoder, frame)) >= 0) {
        ret = convert(b, swr, frame);
        av_frame_unref(frame);
        if (ret < 0)
            return ret;
    }
    return (ret == AVERROR(EAGAIN) || ret == AVERROR_EOF) ? 0 : ret;
}

static int play(Bridge *b, const char *url)
{
    AVFormatContext *format = avformat_alloc_context();
    AVCodecContext *decoder = NULL;
    SwrContext *swr = NULL;
    AVFrame *frame = av_frame_alloc();
    AVPacket *packet = av_packet_alloc();
    int ret;

    format->interrupt_callback.callback = interrupted;
    /* a live stream starts playing after a short look at it */
    format->probesize = PROBE_BYTES;
    if ((ret = avformat_open_input(&format, url, NULL, NULL)) < 0)
        goto end;
    report_title(b, format->metadata);
    if ((ret = avformat_find_stream_info(format, NULL)) < 0)
        goto end;
    const AVCodec *codec = NULL;
    int audio = av_find_best_stream(format, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0);
    if ((ret = audio) < 0)
        goto end;
    decoder = avcodec_alloc_context3(codec);
    avcodec_parameters_to_context(decoder, format->streams[audio]->codecpar);
    if ((ret = avcodec_open2(decoder, codec, NULL)) < 0)
        goto end;
    if (decoder->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
        av_channel_layout_default(&decoder->ch_layout, decoder->ch_layout.nb_channels);
    AVChannelLayout stereo = AV_CHANNEL_LAYOUT_STEREO;
    if ((ret = swr_alloc_set_opts2(&swr, &stereo, AV_SAMPLE_FMT_S16, OUT_RATE,
                                   &decoder->ch_layout, decoder->sample_fmt, decoder->sample_rate, 0, NULL)) < 0
        || (ret = swr_init(swr)) < 0)
        goto end;

    while (!stop_requested) {
        ret = av_read_frame(format, packet);
        if (ret < 0)
            break;
        if (format->event_flags & AVFMT_EVENT_FLAG_METADATA_UPDATED) {
            format->event_flags &= ~AVFMT_EVENT_FLAG_METADATA_UPDATED;
            report_title(b, format->metadata);
        }
        AVStream *stream = format->streams[packet->stream_index];
        if (packet->stream_index == audio)
            ret = decode(b, decoder, swr, frame, packet);
        else if (stream->codecpar->codec_type == AVMEDIA_TYPE_SUBTITLE && packet->size > 0)
            report_subtitle(b, packet);
        av_packet_unref(packet);
        if (ret < 0)
            goto end;
    }
    if (stop_requested || ret == AVERROR_EOF || ret == AVERROR_EXIT) {
        if (!stop_requested) {
            decode(b, decoder, swr, frame, NULL);
            convert(b, swr, NULL);
        }
        if (b->chunk_used > 0) {
            /* the last chunk is filled up with silence so that it is not dropped */
            int size = FFMAX(b->chunk_used, MIN_CHUNK_BYTES);
            memset(b->chunk + b->chunk_used, 0, size - b->chunk_used);
            send_chunk(b, size);
        }
        ret = 0;
    }
end:
    av_packet_free(&packet);
    av_frame_free(&frame);
    swr_free(&swr);
    avcodec_free_context(&decoder);
    avformat_close_input(&format);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_valdara_android_wunderradio_FFmpegThread_FFmpegLauncher(JNIEnv *env, jobject thiz, jstring url)
{
    Bridge b = { .env = env, .thread = thiz };
    jclass cls = (*env)->GetObjectClass(env, thiz);
    b.on_data = (*env)->GetMethodID(env, cls, "callbackWithData", "([BI)V");
    b.on_title = (*env)->GetMethodID(env, cls, "callbackWithTitleInfo", "(Ljava/lang/String;Ljava/lang/String;)V");
    b.on_subtitle = (*env)->GetMethodID(env, cls, "callbackWithSubtitleData", "(Ljava/lang/String;)V");
    b.string_class = (*env)->FindClass(env, "java/lang/String");
    b.string_from_bytes = (*env)->GetMethodID(env, b.string_class, "<init>", "([BLjava/lang/String;)V");
    b.utf8 = (*env)->NewStringUTF(env, "UTF-8");

    stop_requested = 0;
    avformat_network_init();
    const char *c_url = (*env)->GetStringUTFChars(env, url, NULL);
    int ret = play(&b, c_url);
    (*env)->ReleaseStringUTFChars(env, url, c_url);
    av_free(b.title);
    av_free(b.artist);
    return ret;
}

JNIEXPORT void JNICALL Java_com_valdara_android_wunderradio_FFmpegThread_stopNativeFFmpeg(JNIEnv *env, jobject thiz)
{
    stop_requested = 1;
}
