/*
 * Stand-in for the native libmqtt.so that com.garvira.secid.model.MqttModule loads (the real MQTT
 * client cannot be had here). It speaks a plain TCP line protocol with the stand-in gateway
 * (stubs/gateway/standin/Gateway.java), whose push channel listens on its HTTPS port + 1:
 *   START {"configs":[{"servername":H,"serverport":P,"id":DEVID,...},...]}: connects to H:P+1 for
 *         each server and sends "SUB DEVID\n"; the gateway then sends one line for every push
 *         request to an account bound to DEVID. Returns 0, or -1 if a server could not be reached.
 *   LOOP  reads what has come without blocking and calls MqttModule.MqttCallback(String) once for
 *         every line; returns the number of lines.
 *   STOP  closes the connections.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libmqtt.so mqtt.c
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_CONN 16
#define BUF_SIZE 4096

static struct conn {
    int fd;
    size_t len;
    char buf[BUF_SIZE];
} conns[MAX_CONN];
static int nconns;

static void stop_all(void)
{
    for (int i = 0; i < nconns; i++) {
        if (conns[i].fd >= 0) {
            close(conns[i].fd);
        }
    }
    nconns = 0;
}

/* Copies the value of "key" (string or number) found in [p, end) into out. */
static int field(const char *p, const char *end, const char *key, char *out, size_t n)
{
    char pat[64];
    snprintf(pat, sizeof pat, "\"%s\":", key);
    const char *s = strstr(p, pat);
    if (s == NULL || s >= end) {
        return -1;
    }
    s += strlen(pat);
    if (*s == '"') {
        s++;
    }
    size_t i = 0;
    while (s < end && *s != '"' && *s != ',' && *s != '}' && i + 1 < n) {
        out[i++] = *s++;
    }
    out[i] = 0;
    return 0;
}

static int connect_to(const char *host, int port, const char *id)
{
    char service[16];
    struct addrinfo hints = {0}, *res, *a;
    int fd = -1;
    snprintf(service, sizeof service, "%d", port);
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, service, &hints, &res) != 0) {
        return -1;
    }
    for (a = res; a != NULL; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) == 0) {
            break;
        }
        if (fd >= 0) {
            close(fd);
        }
        fd = -1;
    }
    freeaddrinfo(res);
    if (fd < 0) {
        return -1;
    }
    char line[256];
    int n = snprintf(line, sizeof line, "SUB %s\n", id);
    if (send(fd, line, n, MSG_NOSIGNAL) != n) {
        close(fd);
        return -1;
    }
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
    return fd;
}

static int start(const char *cfg)
{
    int ret = 0;
    stop_all();
    const char *p = strstr(cfg, "\"configs\"");
    while (p != NULL && (p = strchr(p, '{')) != NULL && nconns < MAX_CONN) {
        const char *end = strchr(p, '}');
        if (end == NULL) {
            break;
        }
        char host[256], port[16], id[128];
        if (field(p, end, "servername", host, sizeof host) == 0
                && field(p, end, "serverport", port, sizeof port) == 0
                && field(p, end, "id", id, sizeof id) == 0) {
            int fd = connect_to(host, atoi(port) + 1, id);
            if (fd >= 0) {
                conns[nconns].fd = fd;
                conns[nconns].len = 0;
                nconns++;
            } else {
                ret = -1;
            }
        }
        p = end;
    }
    return ret;
}

static int loop(JNIEnv *env, jobject thiz)
{
    jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz),
            "MqttCallback", "(Ljava/lang/String;)Ljava/lang/String;");
    int count = 0;
    if (cb == NULL) {
        return -1;
    }
    for (int i = 0; i < nconns; i++) {
        struct conn *c = &conns[i];
        while (c->fd >= 0) {
            ssize_t n = recv(c->fd, c->buf + c->len, BUF_SIZE - 1 - c->len, 0);
            if (n == 0 || (n < 0 && errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR)) {
                close(c->fd);
                c->fd = -1;
                break;
            }
            if (n < 0) {
                break;
            }
            c->len += n;
            c->buf[c->len] = 0;
            char *nl;
            while ((nl = strchr(c->buf, '\n')) != NULL) {
                *nl = 0;
                jstring msg = (*env)->NewStringUTF(env, c->buf);
                jobject r = (*env)->CallObjectMethod(env, thiz, cb, msg);
                (*env)->DeleteLocalRef(env, msg);
                if (r != NULL) {
                    (*env)->DeleteLocalRef(env, r);
                }
                c->len -= nl + 1 - c->buf;
                memmove(c->buf, nl + 1, c->len + 1);
                count++;
                if ((*env)->ExceptionCheck(env)) {
                    return count;
                }
            }
            if (c->len == BUF_SIZE - 1) {
                c->len = 0; /* a line longer than the buffer is dropped */
            }
        }
    }
    return count;
}

JNIEXPORT jint JNICALL Java_com_garvira_secid_model_MqttModule_request(JNIEnv *env, jobject thiz,
        jint cmd, jstring params)
{
    switch (cmd) {
    case 0: {
        const char *cfg = params == NULL ? NULL : (*env)->GetStringUTFChars(env, params, NULL);
        int ret = start(cfg == NULL ? "" : cfg);
        if (cfg != NULL) {
            (*env)->ReleaseStringUTFChars(env, params, cfg);
        }
        return ret;
    }
    case 1:
        return loop(env, thiz);
    case 2:
        stop_all();
        return 0;
    default:
        return -1;
    }
}
