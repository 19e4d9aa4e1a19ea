/*
 * Native part of ru.torteza.io: the I/O of BasePort and the open of SerialPort, on Linux.
 * The calls read the port's fd field, and the reads its timeout field (milliseconds).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>
#include <sys/file.h>
#include <sys/ioctl.h>

#define VERSION "3.5.0"
#define STEP_MS 10

static void throwNew(JNIEnv *env, const char *cls, const char *msg) {
	jclass c = (*env)->FindClass(env, cls);
	if (c != NULL) {
		(*env)->ThrowNew(env, c, msg);
	}
}

static void throwErrno(JNIEnv *env) {
	throwNew(env, "java/io/IOException", strerror(errno));
}

static jint getInt(JNIEnv *env, jobject port, const char *field) {
	jclass c = (*env)->GetObjectClass(env, port);
	return (*env)->GetIntField(env, port, (*env)->GetFieldID(env, c, field, "I"));
}

static long nowMs(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

/*
 * Waits at most timeout ms for data, asking isInterrupt() between short polls.
 * Returns 1 when data came, 0 when the time ran out, -1 with an exception thrown, also when the
 * other end has hung up.
 */
static int waitData(JNIEnv *env, jobject port, int fd) {
	jmethodID isInterrupt = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, port), "isInterrupt", "()Z");
	long deadline = nowMs() + getInt(env, port, "timeout");
	for (;;) {
		if ((*env)->CallBooleanMethod(env, port, isInterrupt)) {
			throwNew(env, "java/io/InterruptedIOException", "Read is interrupted");
			return -1;
		}
		long left = deadline - nowMs();
		if (left <= 0) {
			return 0;
		}
		struct pollfd p = {fd, POLLIN, 0};
		int r = poll(&p, 1, left < STEP_MS ? (int) left : STEP_MS);
		if (r > 0 && (p.revents & POLLHUP)) {
			throwNew(env, "java/io/IOException", "Port is hung up");
			return -1;
		}
		if (r > 0) {
			return 1;
		}
		if (r < 0 && errno != EINTR) {
			throwErrno(env);
			return -1;
		}
	}
}

/* The count of bytes received and not yet read; -1 with an exception thrown. */
static int received(JNIEnv *env, int fd) {
	int avail = 0;
	if (ioctl(fd, FIONREAD, &avail) < 0) {
		throwErrno(env);
		return -1;
	}
	return avail;
}

/* Reads the bytes received so far, at most max; when least is 1, reads even when none is counted. */
static jbyteArray readNow(JNIEnv *env, int fd, int max, int least) {
	int avail = received(env, fd);
	if (avail < 0) {
		return NULL;
	}
	if (avail > max) {
		avail = max;
	}
	if (avail < least) {
		avail = least;
	}
	jbyte *buf = malloc(avail > 0 ? avail : 1);
	ssize_t n = avail > 0 ? read(fd, buf, avail) : 0;
	if (n < 0 && errno == EAGAIN) {
		n = 0;
	}
	jbyteArray res = NULL;
	if (n < 0) {
		throwErrno(env);
	} else {
		res = (*env)->NewByteArray(env, n);
		(*env)->SetByteArrayRegion(env, res, 0, n, buf);
	}
	free(buf);
	return res;
}

static void writeAll(JNIEnv *env, int fd, const jbyte *data, jsize len) {
	while (len > 0) {
		ssize_t n = write(fd, data, len);
		if (n > 0) {
			data += n;
			len -= n;
		} else if (n < 0 && errno == EAGAIN) {
			struct pollfd p = {fd, POLLOUT, 0};
			poll(&p, 1, -1);
		} else if (n < 0 && errno != EINTR) {
			throwErrno(env);
			return;
		}
	}
}

JNIEXPORT jboolean JNICALL Java_ru_torteza_io_BasePort_isOpenNative(JNIEnv *env, jobject port) {
	return getInt(env, port, "fd") != -1;
}

JNIEXPORT void JNICALL Java_ru_torteza_io_BasePort_closeNative(JNIEnv *env, jobject port) {
	int fd = getInt(env, port, "fd");
	if (fd != -1) {
		close(fd);
	}
}

JNIEXPORT jint JNICALL Java_ru_torteza_io_BasePort_avaliableNative(JNIEnv *env, jobject port) {
	return received(env, getInt(env, port, "fd"));
}

JNIEXPORT jbyteArray JNICALL Java_ru_torteza_io_BasePort_tryReadNative__(JNIEnv *env, jobject port) {
	return readNow(env, getInt(env, port, "fd"), INT_MAX, 0);
}

JNIEXPORT jbyteArray JNICALL Java_ru_torteza_io_BasePort_tryReadNative__I(JNIEnv *env, jobject port, jint maxSize) {
	return readNow(env, getInt(env, port, "fd"), maxSize, 0);
}

JNIEXPORT jbyteArray JNICALL Java_ru_torteza_io_BasePort_readNative__(JNIEnv *env, jobject port) {
	int fd = getInt(env, port, "fd");
	for (;;) {
		int r = waitData(env, port, fd);
		if (r < 0) {
			return NULL;
		}
		if (r == 0) {
			throwNew(env, "java/io/IOException", "Read timeout: no bytes received");
			return NULL;
		}
		jbyteArray res = readNow(env, fd, INT_MAX, 1);
		if (res == NULL || (*env)->GetArrayLength(env, res) > 0) {
			return res;
		}
	}
}

JNIEXPORT jbyteArray JNICALL Java_ru_torteza_io_BasePort_readNative__I(JNIEnv *env, jobject port, jint needs) {
	int fd = getInt(env, port, "fd");
	jbyte *buf = malloc(needs);
	jint got = 0;
	jbyteArray res = NULL;
	while (got < needs) {
		ssize_t n = read(fd, buf + got, needs - got);
		if (n > 0) {
			got += n;
		} else if (n < 0 && errno != EAGAIN && errno != EINTR) {
			throwErrno(env);
			break;
		} else {
			int r = waitData(env, port, fd);
			if (r < 0) {
				break;
			}
			if (r == 0) {
				char msg[80];
				snprintf(msg, sizeof msg, "Read timeout: readed %d of %d bytes", got, needs);
				throwNew(env, "java/io/IOException", msg);
				break;
			}
		}
	}
	if (got == needs) {
		res = (*env)->NewByteArray(env, needs);
		(*env)->SetByteArrayRegion(env, res, 0, needs, buf);
	}
	free(buf);
	return res;
}

JNIEXPORT void JNICALL Java_ru_torteza_io_BasePort_writeNative___3B(JNIEnv *env, jobject port, jbyteArray data) {
	jsize len = (*env)->GetArrayLength(env, data);
	jbyte *buf = malloc(len);
	(*env)->GetByteArrayRegion(env, data, 0, len, buf);
	writeAll(env, getInt(env, port, "fd"), buf, len);
	free(buf);
}

JNIEXPORT void JNICALL Java_ru_torteza_io_BasePort_writeNative__B(JNIEnv *env, jobject port, jbyte data) {
	writeAll(env, getInt(env, port, "fd"), &data, 1);
}

JNIEXPORT jstring JNICALL Java_ru_torteza_io_BasePort_getVersionNative(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, VERSION);
}

static jint failOpen(JNIEnv *env, int fd, const char *cls, const char *what, const char *path) {
	char msg[PATH_MAX + 64];
	snprintf(msg, sizeof msg, "%s: %s", what, path);
	if (fd >= 0) {
		close(fd);
	}
	throwNew(env, cls, msg);
	return -1;
}

JNIEXPORT jint JNICALL Java_ru_torteza_io_SerialPort_openNative(JNIEnv *env, jobject port, jstring name) {
	char path[PATH_MAX];
	const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
	snprintf(path, sizeof path, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, name, chars);

	int fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);
	if (fd < 0 && errno == ENOENT) {
		return failOpen(env, fd, "ru/torteza/io/PortNotExistException", "Port is not exist", path);
	}
	if (fd < 0) {
		return failOpen(env, fd, "java/io/IOException", strerror(errno), path);
	}
	if (!isatty(fd)) {
		return failOpen(env, fd, "ru/torteza/io/WrongTypePortException", "Port is not a terminal", path);
	}
	if (flock(fd, LOCK_EX | LOCK_NB) < 0) {
		if (errno == EWOULDBLOCK) {
			return failOpen(env, fd, "ru/torteza/io/PortBusyException", "Port is busy", path);
		}
		return failOpen(env, fd, "java/io/IOException", strerror(errno), path);
	}
	struct termios tio;
	if (tcgetattr(fd, &tio) < 0) {
		return failOpen(env, fd, "java/io/IOException", strerror(errno), path);
	}
	cfmakeraw(&tio);
	tio.c_cc[VMIN] = 0;
	tio.c_cc[VTIME] = 0;
	if (tcsetattr(fd, TCSANOW, &tio) < 0) {
		return failOpen(env, fd, "java/io/IOException", strerror(errno), path);
	}
	return fd;
}
