/*
 * hallelujah_multicast: JNI side of com.cydatra.services.MulticastAudioService.
 * RTP over UDP: PCM frames (16-bit mono, 48 kHz) go as RTP packets to the ingest
 * relay; packets arriving on the room port from other SSRCs are handed back as PCM.
 * One process-wide state (the app has one service), guarded by a mutex, since the
 * capture and playback loops call in from different threads.
 */
#define _DEFAULT_SOURCE 1   /* ip_mreq, getaddrinfo, clock_gettime under -std=c99 too */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <stdint.h>
#include <time.h>
#include <errno.h>
#include <unistd.h>
#include <fcntl.h>
#include <netdb.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <arpa/inet.h>

#define RTP_HDR 12
#define RTP_PT 96            /* dynamic payload type: raw 16-bit PCM, 48 kHz mono */
#define MAX_PKT 2048
#define MAX_SOURCES 32
#define ACTIVE_MS 3000

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int rx_fd = -1, tx_fd = -1;
static struct sockaddr_in ingest;
static uint32_t own_ssrc, rtp_ts;
static uint16_t rtp_seq;
static int tx_enabled, marker_next;
static jint received;
static struct { uint32_t ssrc; int64_t last_ms; int used; } sources[MAX_SOURCES];

static int64_t now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (int64_t)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

/* Resolves a dotted address or host name to an IPv4 address; 0 on success. */
static int resolve(const char *host, struct in_addr *out) {
    if (inet_pton(AF_INET, host, out) == 1) return 0;
    struct addrinfo hints, *res = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    if (getaddrinfo(host, NULL, &hints, &res) != 0 || !res) return -1;
    *out = ((struct sockaddr_in *)res->ai_addr)->sin_addr;
    freeaddrinfo(res);
    return 0;
}

/* Caller holds the lock. */
static void reset_locked(void) {
    if (rx_fd >= 0) close(rx_fd);
    if (tx_fd >= 0) close(tx_fd);
    rx_fd = tx_fd = -1;
    tx_enabled = marker_next = 0;
    received = 0;
    rtp_seq = 0;
    rtp_ts = 0;
    own_ssrc = 0;
    memset(sources, 0, sizeof sources);
    memset(&ingest, 0, sizeof ingest);
}

static void note_source_locked(uint32_t ssrc, int64_t now) {
    int slot = -1, oldest = 0;
    for (int i = 0; i < MAX_SOURCES; i++) {
        if (sources[i].used && sources[i].ssrc == ssrc) { slot = i; break; }
        if (slot < 0 && !sources[i].used) slot = i;
        if (sources[i].last_ms < sources[oldest].last_ms) oldest = i;
    }
    if (slot < 0) slot = oldest;   /* table full: reuse the least recently heard */
    sources[slot].ssrc = ssrc;
    sources[slot].last_ms = now;
    sources[slot].used = 1;
}

static const char *get_str(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

JNIEXPORT jboolean JNICALL
Java_com_cydatra_services_MulticastAudioService_nativeInitialize(
        JNIEnv *env, jobject self, jstring jgroup, jint port,
        jstring jhost, jint ingest_port, jlong ssrc, jstring transport) {
    (void)self; (void)transport;   /* only RTP over UDP is spoken, whatever the label */
    if (port <= 0 || port > 65535 || ingest_port <= 0 || ingest_port > 65535) return JNI_FALSE;
    const char *group = get_str(env, jgroup), *host = get_str(env, jhost);
    struct in_addr group_addr, host_addr;
    int ok = group && host && resolve(group, &group_addr) == 0 && resolve(host, &host_addr) == 0;
    if (group) (*env)->ReleaseStringUTFChars(env, jgroup, group);
    if (host) (*env)->ReleaseStringUTFChars(env, jhost, host);
    if (!ok) return JNI_FALSE;

    int rx = socket(AF_INET, SOCK_DGRAM, 0), tx = socket(AF_INET, SOCK_DGRAM, 0);
    if (rx < 0 || tx < 0) goto fail;
    int one = 1;
    setsockopt(rx, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    int rcvbuf = 256 * 1024;
    setsockopt(rx, SOL_SOCKET, SO_RCVBUF, &rcvbuf, sizeof rcvbuf);

    uint32_t g = ntohl(group_addr.s_addr);
    int multicast = IN_MULTICAST(g);
    struct sockaddr_in bind_addr;
    memset(&bind_addr, 0, sizeof bind_addr);
    bind_addr.sin_family = AF_INET;
    bind_addr.sin_port = htons((uint16_t)port);
    /* Multicast: bind the group itself; loopback: that address; any other unicast: 127.0.0.1. */
    if (multicast || (g >> 24) == 127) bind_addr.sin_addr = group_addr;
    else bind_addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (bind(rx, (struct sockaddr *)&bind_addr, sizeof bind_addr) < 0) goto fail;
    if (multicast) {
        struct ip_mreq mreq;
        mreq.imr_multiaddr = group_addr;
        mreq.imr_interface.s_addr = htonl(INADDR_ANY);
        if (setsockopt(rx, IPPROTO_IP, IP_ADD_MEMBERSHIP, &mreq, sizeof mreq) < 0) goto fail;
    }
    int fl = fcntl(rx, F_GETFL, 0);
    if (fl < 0 || fcntl(rx, F_SETFL, fl | O_NONBLOCK) < 0) goto fail;

    pthread_mutex_lock(&lock);
    reset_locked();              /* a previous session (or a failed init) is closed first */
    rx_fd = rx;
    tx_fd = tx;
    ingest.sin_family = AF_INET;
    ingest.sin_port = htons((uint16_t)ingest_port);
    ingest.sin_addr = host_addr;
    own_ssrc = (uint32_t)ssrc;
    uint32_t seed = own_ssrc ^ (uint32_t)now_ms() ^ (uint32_t)getpid() * 2654435761u;
    rtp_seq = (uint16_t)seed;    /* random-ish initial values, as RFC 3550 suggests */
    rtp_ts = seed * 2246822519u;
    marker_next = 1;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
fail:
    if (rx >= 0) close(rx);
    if (tx >= 0) close(tx);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_cydatra_services_MulticastAudioService_nativeSendAudioFrame(
        JNIEnv *env, jobject self, jbyteArray data) {
    (void)self;
    if (!data) return;
    unsigned char pkt[MAX_PKT];
    jsize len = (*env)->GetArrayLength(env, data);
    if (len <= 0) return;
    if (len > MAX_PKT - RTP_HDR) len = MAX_PKT - RTP_HDR;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)(pkt + RTP_HDR));
    if ((*env)->ExceptionCheck(env)) return;

    pthread_mutex_lock(&lock);
    if (tx_fd < 0) { pthread_mutex_unlock(&lock); return; }
    uint32_t ts = rtp_ts;
    rtp_ts += (uint32_t)(len / 2);   /* media clock runs on while muted */
    if (!tx_enabled) { pthread_mutex_unlock(&lock); return; }
    uint16_t seq = rtp_seq++;
    pkt[0] = 0x80;                                   /* V=2, no padding/extension/CSRC */
    pkt[1] = (unsigned char)((marker_next ? 0x80 : 0) | RTP_PT);
    marker_next = 0;
    pkt[2] = seq >> 8; pkt[3] = seq & 0xff;
    pkt[4] = ts >> 24; pkt[5] = ts >> 16; pkt[6] = ts >> 8; pkt[7] = ts;
    pkt[8] = own_ssrc >> 24; pkt[9] = own_ssrc >> 16; pkt[10] = own_ssrc >> 8; pkt[11] = own_ssrc;
    sendto(tx_fd, pkt, RTP_HDR + (size_t)len, MSG_DONTWAIT,
           (struct sockaddr *)&ingest, sizeof ingest);   /* a lost frame is simply lost */
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL
Java_com_cydatra_services_MulticastAudioService_nativeGetAudioFrame(
        JNIEnv *env, jobject self, jbyteArray buffer) {
    (void)self;
    if (!buffer) return 0;
    jsize cap = (*env)->GetArrayLength(env, buffer);
    unsigned char pkt[MAX_PKT];
    int off = 0, plen = 0;

    pthread_mutex_lock(&lock);
    while (rx_fd >= 0) {
        ssize_t n = recv(rx_fd, pkt, sizeof pkt, MSG_DONTWAIT);
        if (n < 0) {
            if (errno == EINTR) continue;
            break;                                   /* EAGAIN: nothing waiting */
        }
        if (n < RTP_HDR || (pkt[0] >> 6) != 2) continue;
        int pt = pkt[1] & 0x7f;
        if (pt >= 72 && pt <= 76) continue;          /* RTCP sharing the port */
        uint32_t ssrc = (uint32_t)pkt[8] << 24 | (uint32_t)pkt[9] << 16 | (uint32_t)pkt[10] << 8 | pkt[11];
        if (ssrc == own_ssrc) continue;              /* our own audio echoed back */
        off = RTP_HDR + 4 * (pkt[0] & 0x0f);
        int end = (int)n;
        if (pkt[0] & 0x10)                           /* header extension */
            off = off + 4 <= end ? off + 4 + 4 * ((pkt[off + 2] << 8) | pkt[off + 3]) : end;
        if (pkt[0] & 0x20) end -= pkt[end - 1];      /* padding */
        received++;
        note_source_locked(ssrc, now_ms());
        if (off >= end) continue;                    /* malformed or empty: skip */
        plen = end - off;
        break;
    }
    pthread_mutex_unlock(&lock);

    if (plen <= 0) return 0;
    if (plen > cap) plen = cap;
    (*env)->SetByteArrayRegion(env, buffer, 0, plen, (const jbyte *)(pkt + off));
    return (*env)->ExceptionCheck(env) ? 0 : plen;
}

JNIEXPORT jint JNICALL
Java_com_cydatra_services_MulticastAudioService_nativeGetActiveSourceCount(JNIEnv *env, jobject self) {
    (void)env; (void)self;
    int64_t now = now_ms();
    jint count = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_SOURCES; i++)
        if (sources[i].used && now - sources[i].last_ms < ACTIVE_MS) count++;
    pthread_mutex_unlock(&lock);
    return count;
}

JNIEXPORT jint JNICALL
Java_com_cydatra_services_MulticastAudioService_nativeGetReceivedPacketCount(JNIEnv *env, jobject self) {
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    jint n = received;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT void JNICALL
Java_com_cydatra_services_MulticastAudioService_nativeSetTransmitEnabled(
        JNIEnv *env, jobject self, jboolean enabled) {
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    if (enabled && !tx_enabled) marker_next = 1;   /* a talk spurt starts */
    tx_enabled = enabled ? 1 : 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_cydatra_services_MulticastAudioService_nativeShutdown(JNIEnv *env, jobject self) {
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    reset_locked();
    pthread_mutex_unlock(&lock);
}
