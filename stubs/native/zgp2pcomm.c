/*
 * Stand-in for libZGP2PComm, the native P2P library through which the app reaches its cameras,
 * plugs and lights and their P2P server (libopenh264, its H.264 decoder, is an empty library).
 * No network is used: the devices are simulated from stubs/cameras.txt (path from the system
 * property zgstub.cameras or the environment variable ZGSTUB_CAMERAS), one per line
 * "UID password name... kind". Answers and streams come as nvcP2PComm callbacks from one worker
 * thread attached to the VM; config data lives in one Java object per device and config kind.
 * Video frames are small solid-colour JPEGs, audio an 8 kHz tone, recordings a container of
 * our own ("ZGSTUBV1", width, height, then [ms][len][jpeg] records); each camera's SD card is
 * the folder target/zgstub-sd/<UID>. StubControl (tests only) switches the cloud service on,
 * raises alarm images, rings the alarm clock, stops the frames, holds the downloads, sets a
 * camera's capability bits, reports the push registration and the last media command, and
 * resets everything to the cameras file.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <dirent.h>
#include <sys/stat.h>

#define N(x) Java_com_zenvonia_p2pComm_nvcP2PComm_##x
#define JF(ret, name, ...) JNIEXPORT ret JNICALL N(name)(JNIEnv *e, jclass k, ##__VA_ARGS__)
#define SC(ret, name, ...) JNIEXPORT ret JNICALL Java_com_zenvonia_p2pComm_StubControl_##name(JNIEnv *e, jclass k, ##__VA_ARGS__)
#define PKG "com/zenvonia/p2pComm/"
#define NCAM 64
#define NDEV 128
#define FRAME_MS 200
#define AUDIO_MS 40
#define JW 320
#define JH 180
#define SDMB 7580
#define LOCK pthread_mutex_lock(&mx)
#define UNLOCK pthread_mutex_unlock(&mx)
#define OK (!(*e)->ExceptionCheck(e))
#define IP4(a, b, c, d) ((a) | (b) << 8 | (c) << 16 | (d) << 24)

enum { CAMERA, PLUG, LIGHT, LAMP, PIR };
static const char *kinds[] = { "camera", "plug", "light", "lamp", "pir" };
enum { S_WIFI, S_MEDIA, S_433, S_DDNS, S_IPINFO, S_USERBUF, S_MUSIC, S_EMAIL, S_EMAILT, S_FTP, S_FTPT, S_SDREC,
	S_ALARM, S_ALMVAL, S_SCH0, S_SCH1, S_SCH2, S_SCH3, S_APMODE, S_RECINF, S_PLAYINF, S_CLOCK, S_NTP, S_IRLED,
	S_CLOUDCFG, S_CLOUDINF, NSLOT };
static const char *slotcls[NSLOT] = { "P2PDataWifiInfor", "P2PDevMediaType", "P2PData433MInfor", "P2PDataDDNSCfg",
	"P2PDataDevIPInfor", "P2PUserDataBuff", "P2PDataMusicInfor", "P2PDataEMailCfg", "P2PDataEMailTestRes",
	"P2PDataFtpCfg", "P2PDataFTPTestRes", "P2PDataSDCardRecCfg", "P2PDataAlarmConfig", "P2PDataAlarmValue",
	"P2PDataSchInfor", "P2PDataSchInfor", "P2PDataSchInfor", "P2PDataSchInfor", "P2PDataAPMode",
	"P2PDataRecFileInfor", "P2PDataRecPlayMediaInfor", "P2PDataSchClockActive", "P2PDataNTPCfg",
	"P2PDataIRLedConfig", "P2PDataCloudDevCfg", "P2PDataCloudInfor" };
enum { L_WIFIAP, L_433, L_USER, L_SCH0, L_SCH1, L_SCH2, L_SCH3, L_REC, NLST };
static const char *lstcls[NLST] = { "P2PDataWifiApItem", "P2PData433MSensor", "P2PDataUserItem", "P2PDataSchItem",
	"P2PDataSchItem", "P2PDataSchItem", "P2PDataSchItem", "P2PDataRecFileItem" };

typedef struct { unsigned char *buf; int (*fr)[3]; int n, w, h, dur, on, paused, speed, i; long pos, last; } Play;
typedef struct {
	char uid[64], pwd[64], name[64], wifi[64];
	int kind, listed, idx, clock, lastSch, lstInit;
	unsigned char *jpg; int jlen;
	long rebootEnd, formatEnd, learnEnd;
	jobject obj[NSLOT], *lst[NLST]; int nlst[NLST];
} Cam;
typedef struct {
	int h, cam, seq, status, err, link, media, talk, cloud, cloudPaused, cmd, cmdv;
	char pwd[64], recPath[512];
	long talkBytes, nextv, nexta, nextc, recT0, cloudT, cloudEnd, dlEnd;
	FILE *rec;
	Play sd;
} Dev;
enum { E_LOGIN = 1, E_STATUS, E_CFG, E_MEDIAPAR, E_SEH, E_IMG, E_REC, E_VIDEO, E_AUDIO, E_PLAYF, E_PLAYST, E_SDF,
	E_CLOUDF, E_DL };
typedef struct Ev { struct Ev *next; long at; int type, h, seq, a, b, c, own, len; unsigned char *data; char s[512]; } Ev;
typedef struct Dl { struct Dl *next; int h; char name[256], dst[512]; FILE *in, *out; long done; } Dl;

static JavaVM *vm;
static jclass gCls;
static pthread_mutex_t mx = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static Cam cams[NCAM];
static int ncams, camsLoaded, nextH = 1, almSeq, paid, framesPaused, decMode, decWork, dlHeld;
static Dev devs[NDEV];
static Ev *queue;
static Dl *dls;
static Play asf;
static unsigned char *lastf; static int lastlen;
static long wifiT; static char wifiDev[64], wifiSsid[64], server[256];
static short tone[320];

/* callbacks of nvcP2PComm */
enum { C_STATUS, C_MEDIAPAR, C_VIDEO, C_AUDIO, C_CLOUD, C_REC, C_SEH, C_IMG, C_PLAYST, C_PLAYF, C_CFG, C_SDF, C_DL, NCB };
static struct { const char *n, *s; jmethodID m; } cb[NCB] = {
	{ "Callback_OnP2PDeviceStatusChanged", "(II)V" }, { "Callback_OnP2PDevMediaParamsChanged", "(I)V" },
	{ "Callback_OnP2PDevRecvVideoData", "(IIIIIII[B[B[B)V" }, { "Callback_OnP2PDevRecvAudioData", "(III[B)V" },
	{ "CallBack_OnRecvCloudPlayerFrameData", "(II[BIII[B[BIIII)V" },
	{ "Callback_OnP2PDevRecordStatusChanged", "(ILjava/lang/String;I)V" },
	{ "Callback_OnRecvP2PDevSehResult", "(Ljava/lang/String;IIIIIII)V" },
	{ "Callback_OnRecvP2PDevImageFrame", "(IIIIIIIII[B)V" }, { "CallBack_OnRecvP2PPlayerStatueChanged", "(II)V" },
	{ "CallBack_OnRecvP2PPlayerFrameData", "(II[BIII[B[BII)V" }, { "CallBack_OnRecvP2PDevConfigData", "(II)V" },
	{ "CallBack_OnRecvP2PSDCardPlayFrame", "(III[BIII[B[BII)V" },
	{ "CallBack_OnP2PDevDownloadEvent", "(IILjava/lang/String;II)V" } };
/* java.lang.reflect through JNI, for the generic config copies */
static jclass cObjects;
static jmethodID mDecl, mIsArr, mMods, mAcc, mGet, mSet, mClone, mEq;

static long now(void) { struct timespec t; clock_gettime(CLOCK_MONOTONIC, &t); return t.tv_sec * 1000L + t.tv_nsec / 1000000; }
static int video(Cam *c) { return c->kind == CAMERA || c->kind == LAMP; }
/* recordings cover yesterday and today (local time) up to 30 s ago; the high 16 bits (flags) stay 0 */
static int cloudrec(long s1, long s2)
{
	time_t t = time(NULL) - 30;
	struct tm d;
	localtime_r(&t, &d);
	d.tm_mday--; d.tm_hour = d.tm_min = d.tm_sec = 0; d.tm_isdst = -1;
	if (s2 <= s1) s2 = s1 + 1;
	return paid && s1 <= t && s2 > mktime(&d) ? 0 : -1;
}
static void jstr(JNIEnv *e, jstring s, char *b, int n)
{
	b[0] = 0;
	if (!s) return;
	const char *p = (*e)->GetStringUTFChars(e, s, NULL);
	snprintf(b, n, "%s", p);
	(*e)->ReleaseStringUTFChars(e, s, p);
}

/************************ JPEG: a solid-colour baseline image, 4:4:4, DC coefficients only ************************/

typedef struct { unsigned char *p; int n, acc, nb; } BW;
static void bput(BW *b, int v, int n)
{
	while (n--) {
		b->acc = b->acc << 1 | (v >> n & 1);
		if (++b->nb == 8) {
			b->p[b->n++] = b->acc;
			if (b->acc == 0xFF) b->p[b->n++] = 0;
			b->acc = b->nb = 0;
		}
	}
}
static unsigned char *mkjpeg(int r, int g, int bl, int *len)
{
	static const unsigned char hd[] = { 0xFF,0xD8, 0xFF,0xE0,0,16,'J','F','I','F',0,1,1,0,0,1,0,1,0,0, 0xFF,0xDB,0,67,0 };
	static const unsigned char ht[] = { 0xFF,0xC4,0,31,0x00, 0,0,0,12,0,0,0,0,0,0,0,0,0,0,0,0, 0,1,2,3,4,5,6,7,8,9,10,11,
		0xFF,0xC4,0,20,0x10, 1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0, 0, 0xFF,0xDA,0,12,3,1,0,2,0,3,0,0,63,0 };
	unsigned char sof[] = { 0xFF,0xC0,0,17,8,JH >> 8,JH & 255,JW >> 8,JW & 255,3,1,0x11,0,2,0x11,0,3,0x11,0 };
	int mcus = ((JW + 7) / 8) * ((JH + 7) / 8), dc[3], i, c;
	BW b = { malloc(400 + mcus * 4), 0, 0, 0 };
	memcpy(b.p, hd, sizeof hd); b.n = sizeof hd;
	memset(b.p + b.n, 8, 64); b.n += 64;                /* quantiser 8: DC value = level - 128 */
	memcpy(b.p + b.n, sof, sizeof sof); b.n += sizeof sof;
	memcpy(b.p + b.n, ht, sizeof ht); b.n += sizeof ht;  /* DC codes: category k = 4-bit k; AC: EOB = "0" */
	dc[0] = (299 * r + 587 * g + 114 * bl) / 1000 - 128;
	dc[1] = (-169 * r - 331 * g + 500 * bl) / 1000;
	dc[2] = (500 * r - 419 * g - 81 * bl) / 1000;
	for (i = 0; i < mcus; i++)
		for (c = 0; c < 3; c++) {
			int d = i ? 0 : dc[c], m = d < 0 ? -d : d, cat = 0;
			while (m >> cat) cat++;
			bput(&b, cat, 4);
			if (cat) bput(&b, d < 0 ? d - 1 : d, cat);
			bput(&b, 0, 1);
		}
	if (b.nb) bput(&b, (1 << (8 - b.nb)) - 1, 8 - b.nb);
	b.p[b.n++] = 0xFF; b.p[b.n++] = 0xD9;
	*len = b.n;
	return b.p;
}

/************************ cameras (stubs/cameras.txt) and device handles ************************/

static Cam *addcam(const char *uid, const char *pwd, const char *name, int kind, int listed)
{
	static const unsigned char pal[][3] = { {60,140,70}, {70,100,170}, {190,120,50}, {150,70,140}, {40,150,160}, {170,60,60} };
	Cam *c = &cams[ncams < NCAM ? ncams++ : NCAM - 1];
	memset(c, 0, sizeof *c);
	snprintf(c->uid, sizeof c->uid, "%s", uid);
	snprintf(c->pwd, sizeof c->pwd, "%s", pwd);
	snprintf(c->name, sizeof c->name, "%s", name);
	strcpy(c->wifi, "HomeNet");
	c->kind = kind; c->listed = listed; c->idx = c - cams;
	c->jpg = mkjpeg(pal[c->idx % 6][0], pal[c->idx % 6][1], pal[c->idx % 6][2], &c->jlen);
	return c;
}
static void loadcams(JNIEnv *e)
{
	char path[512] = "", line[512], *t[32], name[64];
	int n, i, kind;
	if (camsLoaded) return;
	jclass sys = (*e)->FindClass(e, "java/lang/System");
	jmethodID gp = (*e)->GetStaticMethodID(e, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*e)->NewStringUTF(e, "zgstub.cameras");
	jstr(e, (*e)->CallStaticObjectMethod(e, sys, gp, key), path, sizeof path);
	if (!*path && getenv("ZGSTUB_CAMERAS")) snprintf(path, sizeof path, "%s", getenv("ZGSTUB_CAMERAS"));
	if (!*path) strcpy(path, "stubs/cameras.txt");
	FILE *f = fopen(path, "r");
	LOCK;
	while (!camsLoaded && f && fgets(line, sizeof line, f)) {
		for (n = 0, t[0] = strtok(line, " \t\r\n"); t[n] && n < 31; t[++n] = strtok(NULL, " \t\r\n"));
		if (n < 3 || t[0][0] == '#') continue;
		for (kind = 0; kind < 5 && strcmp(t[n - 1], kinds[kind]); kind++);
		if (kind == 5) kind = CAMERA; else n--;
		for (name[0] = 0, i = 2; i < n; i++)
			snprintf(name + strlen(name), sizeof name - strlen(name), "%s%s", i > 2 ? " " : "", t[i]);
		addcam(t[0], t[1], *name ? name : t[0], kind, 1);
	}
	camsLoaded = 1;
	UNLOCK;
	if (f) fclose(f);
}
static Cam *camfor(const char *uid)
{
	for (int i = 0; i < ncams; i++)
		if (!strcmp(cams[i].uid, uid)) return &cams[i];
	return addcam(uid, "", uid, CAMERA, 0);
}
static Dev *dev(int h)
{
	for (int i = 0; h > 0 && i < NDEV; i++)
		if (devs[i].h == h) return &devs[i];
	return NULL;
}
static Cam *camof(int h) { LOCK; Dev *d = dev(h); UNLOCK; return d ? &cams[d->cam] : NULL; }
static Cam *onl(int h) { LOCK; Dev *d = dev(h); UNLOCK; return d && d->status == 4 ? &cams[d->cam] : NULL; }

/************************ event queue, worked off by the stand-in's thread ************************/

static Ev *push(long delay, int type, int h, int a)
{
	Ev *v = calloc(1, sizeof *v), **pp;
	v->at = now() + delay; v->type = type; v->h = h; v->a = a;
	LOCK;
	for (pp = &queue; *pp; pp = &(*pp)->next);
	*pp = v;
	UNLOCK;
	return v;
}
static void setlast(const unsigned char *p, int n)
{
	lastf = realloc(lastf, n);
	memcpy(lastf, p, n);
	lastlen = n;
}
static Ev *pushframe(int type, int h, const unsigned char *p, int n)
{
	Ev *v = push(0, type, h, 0);
	v->data = malloc(n ? n : 1); v->own = 1; v->len = n;
	memcpy(v->data, p, n);
	if (n) setlast(p, n);
	return v;
}
static void stopplay(Play *p) { free(p->buf); free(p->fr); memset(p, 0, sizeof *p); }
static void stopdev(Dev *d)
{
	d->media = d->talk = d->cloud = 0;
	stopplay(&d->sd);
}
/* status a device reaches after logging in with its password */
static void login(Dev *d)
{
	Cam *c = &cams[d->cam];
	if (!c->listed || now() < c->rebootEnd) d->status = 3, d->err = 4;
	else if (strcmp(d->pwd, c->pwd)) d->status = 1, d->err = 2;
	else {	/* media params, device info and device status come with the login */
		d->status = 4, d->err = 0;
		push(100, E_MEDIAPAR, d->h, 0); push(120, E_CFG, d->h, 11); push(140, E_CFG, d->h, 5);
	}
	if (d->status != 4) stopdev(d);
}
static void relogin(Dev *d, long delay)
{
	d->status = 3;
	stopdev(d);
	push(50, E_STATUS, d->h, 0);
	push(delay, E_LOGIN, d->h, 0)->seq = ++d->seq;
}
static void reboot(Cam *c, long ms)
{
	c->rebootEnd = now() + ms;
	for (int i = 0; i < NDEV; i++)
		if (devs[i].h && devs[i].cam == c->idx) relogin(&devs[i], ms + 100);
}

/* frames of a recorded file, at the player's speed; returns the frame to show or -1 */
static int step(Play *p, long t, int *end)
{
	int f = -1;
	*end = 0;
	if (!p->on) return -1;
	if (!p->paused) p->pos += (t - p->last) * (p->speed > 0 ? p->speed : 1);
	p->last = t;
	while (p->i < p->n && p->fr[p->i][2] <= p->pos) f = p->i++;
	if (p->i >= p->n && p->pos >= p->dur) *end = 1, p->on = 0;
	return f;
}
static void tick(long t)
{
	int i, f, end;
	for (i = 0; i < NDEV; i++) {
		Dev *d = &devs[i];
		Cam *c = &cams[d->cam];
		if (!d->h) continue;
		if (d->status == 4 && video(c) && ((d->media & 1) || d->rec) && t >= d->nextv) {
			d->nextv = d->nextv + FRAME_MS < t ? t + FRAME_MS : d->nextv + FRAME_MS;
			if (d->rec) {
				int hd[2] = { (int)(t - d->recT0), c->jlen };
				fwrite(hd, 4, 2, d->rec); fwrite(c->jpg, 1, c->jlen, d->rec);
			}
			if ((d->media & 1) && !framesPaused) {
				Ev *v = push(0, E_VIDEO, d->h, JW);
				v->b = JH; v->data = c->jpg; v->len = c->jlen;
			}
		}
		if (d->status == 4 && video(c) && (d->media & 2) && !framesPaused && t >= d->nexta) {
			d->nexta = d->nexta + AUDIO_MS < t - 200 ? t + AUDIO_MS : d->nexta + AUDIO_MS;
			push(0, E_AUDIO, d->h, 0);
		}
		if ((f = step(&d->sd, t, &end)) >= 0) {
			Ev *v = pushframe(E_SDF, d->h, d->sd.buf + d->sd.fr[f][0], d->sd.fr[f][1]);
			v->a = d->sd.fr[f][2]; v->b = d->sd.w; v->c = d->sd.h;
		}
		if (end) {
			Ev *v = pushframe(E_SDF, d->h, NULL, 0);
			v->a = d->sd.dur; v->b = d->sd.w; v->c = d->sd.h;
			stopplay(&d->sd);
		}
		if (d->cloud && !d->cloudPaused && t >= d->nextc) {
			d->nextc = t + FRAME_MS;
			d->cloudT += FRAME_MS;
			Ev *v = pushframe(E_CLOUDF, d->h, c->jpg, d->cloudT / 1000 < d->cloudEnd ? c->jlen : 0);
			v->a = v->len ? 0 : -1; v->b = d->cloudT / 1000; v->c = d->cloudT % 1000;
			if (!v->len) d->cloud = 0;
		}
	}
	if ((f = step(&asf, t, &end)) >= 0) {
		Ev *v = pushframe(E_PLAYF, 0, asf.buf + asf.fr[f][0], asf.fr[f][1]);
		v->a = asf.fr[f][2]; v->b = asf.w; v->c = asf.h;
	}
	if (end) push(0, E_PLAYST, 0, 0);
	for (Dl **pp = &dls; *pp && !dlHeld; ) {
		Dl *l = *pp;
		char b[16384];
		int n = fread(b, 1, sizeof b, l->in);
		fwrite(b, 1, n, l->out);
		l->done += n;
		Ev *v = push(0, E_DL, l->h, n < (int)sizeof b ? 2 : 1);
		v->b = l->done;
		snprintf(v->s, sizeof v->s, "%s", l->name);
		if (n < (int)sizeof b) {
			fclose(l->in); fclose(l->out);
			*pp = l->next; free(l);
		} else pp = &l->next;
	}
}
/* under the lock: brings an event up to date; 0 = drop it */
static int prep(Ev *v)
{
	Dev *d;
	if (v->type == E_SEH || v->type == E_PLAYF || v->type == E_PLAYST) return 1;
	if (!(d = dev(v->h)) || (v->seq && v->seq != d->seq)) return 0;
	if (v->type == E_LOGIN) login(d);
	if (v->type == E_LOGIN || v->type == E_STATUS) v->a = d->status;
	if (v->type == E_CFG && d->status != 4) return 0;
	return 1;
}
static jbyteArray barr(JNIEnv *e, const void *p, int n)
{
	jbyteArray a = (*e)->NewByteArray(e, n);
	(*e)->SetByteArrayRegion(e, a, 0, n, p);
	return a;
}
static void fire(JNIEnv *e, Ev *v)
{
	if (!gCls) return;
	(*e)->PushLocalFrame(e, 16);
#define CALL(id, ...) if (cb[id].m) (*e)->CallStaticVoidMethod(e, gCls, cb[id].m, __VA_ARGS__)
	switch (v->type) {
	case E_LOGIN: case E_STATUS: CALL(C_STATUS, v->h, v->a); break;
	case E_CFG: CALL(C_CFG, v->h, v->a); break;
	case E_MEDIAPAR: CALL(C_MEDIAPAR, v->h); break;
	case E_SEH: CALL(C_SEH, (*e)->NewStringUTF(e, v->s), v->a, 80 << 8, 32108, 0, 0, 0, 0); break;	/* port 80 in network order */
	case E_IMG: CALL(C_IMG, v->h, v->a, v->a, 0, v->c, 0, 0, v->b, v->b, barr(e, v->data, v->len)); break;
	case E_REC: CALL(C_REC, v->h, (*e)->NewStringUTF(e, v->s), v->a); break;
	case E_VIDEO: CALL(C_VIDEO, v->h, 0, v->a, v->b, 1, v->len, 1, barr(e, v->data, v->len), NULL, NULL); break;
	case E_AUDIO: CALL(C_AUDIO, v->h, 0, 0, barr(e, tone, sizeof tone)); break;
	case E_PLAYF: CALL(C_PLAYF, 0, 1, barr(e, v->data, v->len), v->len, v->a, 1, NULL, NULL, v->b, v->c); break;
	case E_PLAYST: CALL(C_PLAYST, 0, v->a); break;
	case E_SDF: CALL(C_SDF, v->h, 0, 1, barr(e, v->data, v->len), v->len, v->a, 1, NULL, NULL, v->b, v->c); break;
	case E_CLOUDF: CALL(C_CLOUD, v->h, v->a, barr(e, v->data, v->len), JW, JH, 1, NULL, NULL, v->len, v->b, v->c, 0); break;
	case E_DL: CALL(C_DL, v->h, v->a, (*e)->NewStringUTF(e, v->s), v->b, 0); break;
	}
	if ((*e)->ExceptionCheck(e)) (*e)->ExceptionDescribe(e);
	(*e)->PopLocalFrame(e, NULL);
}
static void *worker(void *arg)
{
	JNIEnv *e;
	JavaVMAttachArgs aa = { JNI_VERSION_1_6, "zgstub", NULL };
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&e, &aa);
	for (;;) {
		Ev *due = NULL, **tail = &due, **pp, *v;
		LOCK;
		tick(now());
		long t = now();
		for (pp = &queue; (v = *pp); )
			if (v->at <= t) { *pp = v->next; v->next = NULL; if (!prep(v)) v->type = 0; *tail = v; tail = &v->next; }
			else pp = &v->next;
		UNLOCK;
		while ((v = due)) {
			due = v->next;
			fire(e, v);
			if (v->own) free(v->data);
			free(v);
		}
		usleep(20000);
	}
	return arg;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *r)
{
	JNIEnv *e;
	pthread_t th;
	int i;
	vm = jvm;
	if ((*vm)->GetEnv(vm, (void **)&e, JNI_VERSION_1_6)) return JNI_ERR;
	jclass c = (*e)->FindClass(e, PKG "nvcP2PComm");      /* the loader of the class loading us */
	if (c) {
		gCls = (*e)->NewGlobalRef(e, c);
		for (i = 0; i < NCB; i++)
			if (!(cb[i].m = (*e)->GetStaticMethodID(e, gCls, cb[i].n, cb[i].s))) (*e)->ExceptionClear(e);
	} else (*e)->ExceptionClear(e);
	c = (*e)->FindClass(e, "java/lang/Class");
	mDecl = (*e)->GetMethodID(e, c, "getDeclaredFields", "()[Ljava/lang/reflect/Field;");
	mIsArr = (*e)->GetMethodID(e, c, "isArray", "()Z");
	c = (*e)->FindClass(e, "java/lang/reflect/Field");
	mMods = (*e)->GetMethodID(e, c, "getModifiers", "()I");
	mAcc = (*e)->GetMethodID(e, c, "setAccessible", "(Z)V");
	mGet = (*e)->GetMethodID(e, c, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
	mSet = (*e)->GetMethodID(e, c, "set", "(Ljava/lang/Object;Ljava/lang/Object;)V");
	mClone = (*e)->GetMethodID(e, (*e)->FindClass(e, "java/lang/Object"), "clone", "()Ljava/lang/Object;");
	cObjects = (*e)->NewGlobalRef(e, (*e)->FindClass(e, "java/util/Objects"));
	mEq = (*e)->GetStaticMethodID(e, cObjects, "equals", "(Ljava/lang/Object;Ljava/lang/Object;)Z");
	for (i = 0; i < 320; i++) {                          /* 400 Hz: 20 samples a period */
		static const short q[] = { 0, 1854, 3527, 4854, 5706, 6000 };
		int p = i % 20, a = p % 10;
		tone[i] = (p < 10 ? 1 : -1) * q[a <= 5 ? a : 10 - a];
	}
	pthread_create(&th, NULL, worker, NULL);
	pthread_detach(th);
	return JNI_VERSION_1_6;
}

/************************ generic config objects (one per device and kind, copied by reflection) ************************/

static jobject newobj(JNIEnv *e, const char *cls)
{
	char b[128];
	snprintf(b, sizeof b, PKG "%s", cls);
	jclass c = (*e)->FindClass(e, b);
	if (!c) { (*e)->ExceptionClear(e); return NULL; }
	jobject o = (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "()V"));
	(*e)->DeleteLocalRef(e, c);
	return o;
}
/* copies (cmp = 0) or compares (cmp = 1) all instance fields; arrays are copied, not shared */
static int fields(JNIEnv *e, jobject dst, jobject src, int cmp)
{
	int i, n, same = 1;
	if (!dst || !src || (*e)->IsSameObject(e, dst, src)) return 1;
	jclass c = (*e)->GetObjectClass(e, dst);
	jobjectArray fs = (*e)->CallObjectMethod(e, c, mDecl);
	for (i = 0, n = OK ? (*e)->GetArrayLength(e, fs) : 0; i < n; i++) {
		(*e)->PushLocalFrame(e, 8);
		jobject f = (*e)->GetObjectArrayElement(e, fs, i), v = NULL, w = NULL;
		if (!((*e)->CallIntMethod(e, f, mMods) & 8) && OK) {
			(*e)->CallVoidMethod(e, f, mAcc, JNI_TRUE);
			if (OK) v = (*e)->CallObjectMethod(e, f, mGet, src);
			if (OK && cmp && (w = (*e)->CallObjectMethod(e, f, mGet, dst), OK))
				same &= (*e)->CallStaticBooleanMethod(e, cObjects, mEq, v, w);
			if (OK && !cmp) {
				if (v && (*e)->CallBooleanMethod(e, (*e)->GetObjectClass(e, v), mIsArr) && OK) v = (*e)->CallObjectMethod(e, v, mClone);
				if (OK) (*e)->CallVoidMethod(e, f, mSet, dst, v);
			}
		}
		if (!OK) (*e)->ExceptionClear(e);
		(*e)->PopLocalFrame(e, NULL);
	}
	(*e)->DeleteLocalRef(e, fs);
	(*e)->DeleteLocalRef(e, c);
	return same;
}
static jfieldID fid(JNIEnv *e, jobject o, const char *n, const char *sig)
{
	if (!o) return NULL;
	jclass c = (*e)->GetObjectClass(e, o);
	jfieldID f = (*e)->GetFieldID(e, c, n, sig);
	(*e)->DeleteLocalRef(e, c);
	if (!f) (*e)->ExceptionClear(e);
	return f;
}
static void seti(JNIEnv *e, jobject o, const char *n, int v) { jfieldID f = fid(e, o, n, "I"); if (f) (*e)->SetIntField(e, o, f, v); }
static int geti(JNIEnv *e, jobject o, const char *n) { jfieldID f = fid(e, o, n, "I"); return f ? (*e)->GetIntField(e, o, f) : 0; }
static void setj(JNIEnv *e, jobject o, const char *n, jlong v) { jfieldID f = fid(e, o, n, "J"); if (f) (*e)->SetLongField(e, o, f, v); }
static void sets(JNIEnv *e, jobject o, const char *n, const char *v)
{
	jfieldID f = fid(e, o, n, "Ljava/lang/String;");
	if (!f) return;
	jstring s = (*e)->NewStringUTF(e, v);
	(*e)->SetObjectField(e, o, f, s);
	(*e)->DeleteLocalRef(e, s);
}
static void gets(JNIEnv *e, jobject o, const char *n, char *b, int sz)
{
	jfieldID f = fid(e, o, n, "Ljava/lang/String;");
	jstring s = f ? (*e)->GetObjectField(e, o, f) : NULL;
	jstr(e, s, b, sz);
	if (s) (*e)->DeleteLocalRef(e, s);
}
static void setrecv(JNIEnv *e, jobject o, int i, int v)
{
	jfieldID f = fid(e, o, "Recv", "[B");
	if (!f) return;
	jbyteArray a = (*e)->GetObjectField(e, o, f);
	jbyte b = v;
	if (!a) { a = (*e)->NewByteArray(e, 64); (*e)->SetObjectField(e, o, f, a); }
	(*e)->SetByteArrayRegion(e, a, i, 1, &b);
	(*e)->DeleteLocalRef(e, a);
}
/* device-side values where the class's own 0/"" would be wrong */
static void defaults(JNIEnv *e, Cam *c, int s, jobject o)
{
	int v = video(c), ip = IP4(192, 168, 1, 101 + c->idx);
	char b[96];
	switch (s) {
	case S_WIFI: seti(e, o, "WifiStatus", 1); seti(e, o, "WifiIP", ip); sets(e, o, "ConnSSID", c->wifi); break;
	case S_MEDIA:
		seti(e, o, "vdFrame_Width", v ? 1280 : 0); seti(e, o, "vdFrame_Height", v ? 720 : 0);
		seti(e, o, "vdFrame_EncodeModeIdx", 2); seti(e, o, "vdFrame_Brightness", 50); seti(e, o, "vdFrame_Contrast", 50);
		seti(e, o, "vdFrame_PTZSpeed", c->kind == CAMERA ? 2 : 0);
		seti(e, o, "vdDevType", v ? 2 : 0); seti(e, o, "vdDevCaps", c->kind == CAMERA ? 0x03 : v ? 0x02 : 0);
		break;
	case S_433: seti(e, o, "MaxCount", c->kind == CAMERA ? 16 : 0); break;
	case S_DDNS:
		seti(e, o, "DDNSStatus", v ? 0x03 : 0); seti(e, o, "Port", 80); seti(e, o, "WAN_IPADDR", IP4(203, 0, 113, 7));
		snprintf(b, sizeof b, "%s.ddns.example", c->uid);
		sets(e, o, "EmbDDNSURL", b); sets(e, o, "EmbDDNSStatus", "OK"); sets(e, o, "OthDDNSType", "none");
		break;
	case S_IPINFO:
		seti(e, o, "DHCPEnb", 1); seti(e, o, "IP", ip); seti(e, o, "NetMask", IP4(255, 255, 255, 0));
		seti(e, o, "Gateway", IP4(192, 168, 1, 1)); seti(e, o, "DNS", IP4(192, 168, 1, 1)); seti(e, o, "CamPort", 80);
		seti(e, o, "HDVer", 0x0200); seti(e, o, "FWVer", 0x0312); seti(e, o, "PwrFrq", 1); seti(e, o, "WorkLed", 1);
		setrecv(e, o, 0, c->kind == CAMERA ? 0xB0 : c->kind == LAMP ? 0x8C : c->kind == PIR ? 0x87 : 0x8F);
		if (c->kind == LAMP) setrecv(e, o, 4, 2), setrecv(e, o, 5, 1);
		break;
	case S_EMAIL: seti(e, o, "Port", 25); break;
	case S_FTP: seti(e, o, "Port", 21); break;
	case S_SDREC:
		seti(e, o, "nRecFrameW", 1280); seti(e, o, "nRecFrameH", 720); seti(e, o, "nRecLong", 5); seti(e, o, "bRecLoop", 1);
		seti(e, o, "SDCardSize", v ? SDMB : -1);
		break;
	case S_ALARM:
		seti(e, o, "AlarmInterval", 30);
		seti(e, o, "AlarmSupport", c->kind == CAMERA ? 0x13 : c->kind == LAMP ? 0x0C : c->kind == PIR ? 0x04 : 0);
		seti(e, o, "PIRAlmLevel", c->kind == PIR ? 120 : 0);
		break;
	case S_NTP:
		sets(e, o, "TimeZone", "GMT_000"); sets(e, o, "TimeSev", "time.nist.gov");
		seti(e, o, "NTPInterv", 24); seti(e, o, "DateFmt", 0x80);
		break;
	case S_IRLED:
		seti(e, o, "IRLED_Config", v ? 1 : 0); seti(e, o, "IR_DetLow", 40); seti(e, o, "IR_DetHigh", 60);
		seti(e, o, "IR_DetCurr", 55); seti(e, o, "IRCUT_Opened", v);
		seti(e, o, "LED_Support", c->kind == CAMERA ? 0x40 : c->kind == LAMP ? 0x62 : c->kind == PLUG ? 0x20
			: c->kind == LIGHT ? 0x401 : 0);	/* the light: RGBW2, white and warm levels in the colour's top byte */
		if (c->kind == LAMP) seti(e, o, "LED_EXTCNT", 80 << 8 | 50), seti(e, o, "LED_Status", 80);
		if (c->kind == LIGHT) seti(e, o, "LED_EXTCNT", 0xFFFFFF);
		break;
	}
}
static jobject slotobj(JNIEnv *e, Cam *c, int s)
{
	if (!c->obj[s]) {
		jobject o = newobj(e, slotcls[s]);
		if (!o) return NULL;
		defaults(e, c, s, o);
		c->obj[s] = (*e)->NewGlobalRef(e, o);
		(*e)->DeleteLocalRef(e, o);
	}
	return c->obj[s];
}
static jobject additem(JNIEnv *e, Cam *c, int l, jobject like)
{
	jobject o = newobj(e, lstcls[l]);
	if (!o) return NULL;
	fields(e, o, like, 0);
	c->lst[l] = realloc(c->lst[l], (c->nlst[l] + 1) * sizeof(jobject));
	c->lst[l][c->nlst[l]++] = (*e)->NewGlobalRef(e, o);
	(*e)->DeleteLocalRef(e, o);
	return c->lst[l][c->nlst[l] - 1];
}
static void delitem(JNIEnv *e, Cam *c, int l, int i)
{
	(*e)->DeleteGlobalRef(e, c->lst[l][i]);
	memmove(c->lst[l] + i, c->lst[l] + i + 1, (--c->nlst[l] - i) * sizeof(jobject));
}
static void sddir(Cam *c, char *b, int n) { snprintf(b, n, "target/zgstub-sd/%s", c->uid); }
static int namecmp(const void *a, const void *b) { return strcmp(*(char **)a, *(char **)b); }
/* the SD card's file list from its folder (filled with three recordings the first time) */
static void sdscan(JNIEnv *e, Cam *c)
{
	char d[256], p[600], *nm[256];
	int n = 0, i;
	struct dirent *de;
	struct stat st;
	while (c->nlst[L_REC]) delitem(e, c, L_REC, 0);
	if (!video(c)) return;
	sddir(c, d, sizeof d);
	mkdir("target", 0755); mkdir("target/zgstub-sd", 0755);
	if (!mkdir(d, 0755))
		for (i = 1; i <= 3; i++) {
			time_t t = time(NULL) - i * 3600;
			char nb[64];
			strftime(nb, sizeof nb, "REC_%Y%m%d_%H%M%S.avi", localtime(&t));
			snprintf(p, sizeof p, "%s/%s", d, nb);
			FILE *f = fopen(p, "wb");
			if (!f) continue;
			int hd[3] = { JW, JH, 0 };
			fwrite("ZGSTUBV1", 1, 8, f); fwrite(hd, 4, 2, f);
			for (int k = 0; k < 50; k++) {
				hd[0] = k * FRAME_MS; hd[1] = c->jlen;
				fwrite(hd, 4, 2, f); fwrite(c->jpg, 1, c->jlen, f);
			}
			fclose(f);
		}
	DIR *dir = opendir(d);
	while (dir && (de = readdir(dir)) && n < 256)
		if (de->d_name[0] != '.') nm[n++] = strdup(de->d_name);
	if (dir) closedir(dir);
	qsort(nm, n, sizeof *nm, namecmp);
	for (i = 0; i < n; i++) {
		snprintf(p, sizeof p, "%s/%s", d, nm[i]);
		jobject o = additem(e, c, L_REC, NULL);
		if (o && !stat(p, &st)) { sets(e, o, "NamePath", nm[i]); seti(e, o, "Size", (st.st_size + 1023) / 1024); }
		free(nm[i]);
	}
}
/* the network the device joined is among those it sees */
static void ownap(JNIEnv *e, Cam *c)
{
	char b[64];
	for (int i = 0; i < c->nlst[L_WIFIAP]; i++) {
		gets(e, c->lst[L_WIFIAP][i], "ssid", b, sizeof b);
		if (!strcmp(b, c->wifi)) return;
	}
	sets(e, additem(e, c, L_WIFIAP, NULL), "ssid", c->wifi);
}
static void lists(JNIEnv *e, Cam *c)
{
	static const char *aps[] = { "HomeNet", "HomeNet-5G", "Neighbour" };
	int i;
	if (c->lstInit) return;
	c->lstInit = 1;
	for (i = 0; i < 3; i++) sets(e, additem(e, c, L_WIFIAP, NULL), "ssid", aps[i]);
	ownap(e, c);
	for (i = 0; i < 6; i++) {
		jobject o = additem(e, c, L_USER, NULL);
		sets(e, o, "User", i ? "" : "admin"); sets(e, o, "Pwd", i ? "" : c->pwd); seti(e, o, "Group", i ? 2 : 1);
	}
	if (c->kind == CAMERA) {
		jobject o = additem(e, c, L_433, NULL);
		seti(e, o, "Code", 0x5A3C01); sets(e, o, "Name", "Door sensor"); seti(e, o, "StoreIndex", 0);
	}
	sdscan(e, c);
}
/* values the device works out when asked */
static void live(JNIEnv *e, Cam *c, int s, jobject o)
{
	lists(e, c);
	switch (s) {
	case S_WIFI: seti(e, o, "ApCount", c->nlst[L_WIFIAP]); break;
	case S_433:
		if (c->learnEnd && now() >= c->learnEnd) {
			c->learnEnd = 0;
			seti(e, c->lst[L_433][c->nlst[L_433] - 1], "Code", 0x5A3C00 + c->nlst[L_433]);
		}
		seti(e, o, "SensorCount", c->nlst[L_433]); seti(e, o, "LearnStatus", c->learnEnd ? 1 : 0);
		break;
	case S_SCH0: case S_SCH1: case S_SCH2: case S_SCH3: seti(e, o, "ItemCount", c->nlst[L_SCH0 + s - S_SCH0]); break;
	case S_RECINF: seti(e, o, "FileCount", c->nlst[L_REC]); break;
	case S_CLOCK: seti(e, o, "ActiveTime", c->clock); break;
	case S_NTP: seti(e, o, "TimeV", (int)time(NULL)); break;
	case S_IPINFO: sets(e, o, "CamName", c->name); break;
	case S_CLOUDINF: setj(e, o, "EndTmv", paid ? time(NULL) + 25 * 86400L : 0); seti(e, o, "KeyCount", paid); break;
	case S_SDREC:
		if (video(c)) {
			long kb = 0;
			for (int i = 0; i < c->nlst[L_REC]; i++) kb += geti(e, c->lst[L_REC][i], "Size");
			seti(e, o, "SDCardSize", now() < c->formatEnd ? -3 : SDMB); seti(e, o, "SDCardFree", SDMB - (int)(kb / 1024));
		}
		break;
	}
}
static jobject rd(JNIEnv *e, jint h, int s, jobject o)
{
	Cam *c = camof(h);
	if (!o) o = newobj(e, slotcls[s]);
	if (c && o) {
		jobject st = slotobj(e, c, s);
		live(e, c, s, st);
		fields(e, o, st, 0);
	}
	return o;
}
static jint wr(JNIEnv *e, jint h, int s, jobject o)
{
	Cam *c = onl(h);
	if (!c || !o) return -1;
	fields(e, slotobj(e, c, s), o, 0);
	return 0;
}
static jobject rdi(JNIEnv *e, jint h, int l, int i, jobject o)
{
	Cam *c = camof(h);
	if (!c) return o;
	lists(e, c);
	if (i < 0 || i >= c->nlst[l]) return o;
	if (!o) o = newobj(e, lstcls[l]);
	fields(e, o, c->lst[l][i], 0);
	return o;
}
static jint wri(JNIEnv *e, jint h, int l, int i, jobject o)
{
	Cam *c = onl(h);
	if (!c || !o) return -1;
	lists(e, c);
	if (i >= 0 && i < c->nlst[l]) fields(e, c->lst[l][i], o, 0);
	else if (i == c->nlst[l]) additem(e, c, l, o);
	else return -1;
	return 0;
}
static int finditem(JNIEnv *e, Cam *c, int l, jobject o)
{
	for (int i = 0; i < c->nlst[l]; i++)
		if (fields(e, c->lst[l][i], o, 1)) return i;
	return -1;
}
/* a request is answered by the config callback shortly after */
static jint req(jint h, int code, long delay)
{
	LOCK;
	Dev *d = dev(h);
	if (d) push(delay, E_CFG, h, code);
	UNLOCK;
	return d && d->status == 4 ? 0 : -1;
}
static void irset(JNIEnv *e, Cam *c, const char *f, int v) { seti(e, slotobj(e, c, S_IRLED), f, v); }
static void irbit(JNIEnv *e, Cam *c, int bit, int on)
{
	jobject o = slotobj(e, c, S_IRLED);
	seti(e, o, "LED_Status", on ? geti(e, o, "LED_Status") | bit : geti(e, o, "LED_Status") & ~bit);
}

/************************ the natives: connection and server ************************/

JF(jstring, getVersion) { return (*e)->NewStringUTF(e, "ZGP2PComm stand-in 1.0"); }
JF(jint, setH264DecoderMode, jint m) { decMode = m; return 0; }
JF(jint, setP2PDecoderWorkMode, jint a, jint b) { decWork = a; return 0; }
JF(jint, InitP2PServer, jstring sv, jstring key, jstring usr, jstring pwd, jshort port, jint lv)
{
	char a[96], b[96];
	jstr(e, sv, a, sizeof a); jstr(e, usr, b, sizeof b);
	snprintf(server, sizeof server, "%s %s:%d", a, b, (unsigned short)port);
	loadcams(e);
	return 0;
}
JF(jint, AddNewP2PDevice, jstring uid, jstring usr, jstring pwd)
{
	char u[64];
	int i;
	jstr(e, uid, u, sizeof u);
	loadcams(e);
	LOCK;
	for (i = 0; i < NDEV && devs[i].h; i++);
	if (i == NDEV) { UNLOCK; return 0; }
	Dev *d = &devs[i];
	memset(d, 0, sizeof *d);
	d->h = nextH++; d->cam = camfor(u)->idx; d->link = 3; d->status = 3;
	jstr(e, pwd, d->pwd, sizeof d->pwd);
	push(300, E_LOGIN, d->h, 0)->seq = ++d->seq;
	UNLOCK;
	return d->h;
}
JF(jint, UpdateP2PDevice, jint h, jstring usr, jstring pwd, jstring name)
{
	char p[64];
	jstr(e, pwd, p, sizeof p);
	LOCK;
	Dev *d = dev(h);
	if (d && (d->status != 4 || strcmp(p, d->pwd))) { strcpy(d->pwd, p); relogin(d, 300); }
	UNLOCK;
	return d ? 0 : -1;
}
JF(jint, DeleteP2PDevice, jint h)
{
	LOCK;
	Dev *d = dev(h);
	if (d) {
		if (d->rec) fclose(d->rec);
		stopdev(d);
		d->h = 0;
	}
	UNLOCK;
	return d ? 0 : -1;
}
/* forgets every device handle and stops all streams, players and downloads */
JF(void, DestoryP2PComm)
{
	LOCK;
	for (int i = 0; i < NDEV; i++) if (devs[i].h) N(DeleteP2PDevice)(e, k, devs[i].h);
	while (dls) { Dl *l = dls; dls = l->next; fclose(l->in); fclose(l->out); free(l); }
	stopplay(&asf);
	UNLOCK;
}
JF(jint, reConnectDevice, jint h) { LOCK; Dev *d = dev(h); if (d) relogin(d, 300); UNLOCK; return d ? 0 : -1; }
JF(jint, closeDeviceConnection, jint h) { LOCK; Dev *d = dev(h); if (d) relogin(d, 500); UNLOCK; return d ? 0 : -1; }
JF(jint, getP2PDeviceStatus, jint h) { LOCK; Dev *d = dev(h); int s = d ? d->status : 0; UNLOCK; return s; }
JF(jint, getP2PDeviceLastError, jint h) { LOCK; Dev *d = dev(h); int s = d ? d->err : 1; UNLOCK; return s; }
JF(jint, resetP2PDeviceLastError, jint h) { LOCK; Dev *d = dev(h); if (d) d->err = 0; UNLOCK; return 0; }
JF(jint, getP2PDeviceLinkMode, jint h) { LOCK; Dev *d = dev(h); int s = d && d->status == 4 ? d->link : 0; UNLOCK; return s; }
JF(jint, setDevP2PLinkMode, jint h, jint m) { LOCK; Dev *d = dev(h); if (d) d->link = m; UNLOCK; return d ? 0 : -1; }
JF(jint, getP2PDeviceOnlineUserCnt, jint h) { return onl(h) ? 1 : 0; }
JF(jint, getDevP2PVersion, jint h) { return 2; }
JF(jint, ResetNetworkCnnt, jint ip) { return 0; }
JF(jint, getP2PDevMsgReadStatus, jint h) { return 0; }
JF(jint, setP2PDevLastMsgID, jint h, jint id, jint r) { return 0; }
static char pushReg[512];
/* the app's push registration, kept as "app token lang" for StubControl.pushInfo */
JF(jint, SetMAppPushInfor, jstring a, jstring b, jbyteArray c, jstring d, jint l, jint s)
{
	char an[64], p1[256], p2[256] = "", lg[32];
	jstr(e, a, an, sizeof an); jstr(e, b, p1, sizeof p1); jstr(e, d, lg, sizeof lg);
	if (c) (*e)->GetByteArrayRegion(e, c, 0, (*e)->GetArrayLength(e, c) < 255 ? (*e)->GetArrayLength(e, c) : 255, (jbyte *)p2);
	LOCK; snprintf(pushReg, sizeof pushReg, "%s %s%s %s", an, p1, p2, lg); UNLOCK;
	return 0;
}
JF(jint, setupP2PDevicePushMsg, jint h, jint t) { return 0; }
JF(jint, setP2PDeviceType, jint h, jint t) { return 0; }
JF(jint, setP2PDevAccessUserDisabled, jint h, jint s) { return 0; }
JF(jint, getP2PDevAccoInfor, jint h) { return 0; }
JF(jint, P2PUIDGetUIDID, jint h, jstring uid) { return 0; }
JF(jint, setP2PDevName, jint h, jstring name)
{
	Cam *c = onl(h);
	if (c) jstr(e, name, c->name, sizeof c->name);
	return c ? 0 : -1;
}
/* LAN search: every device's status again, and each listed device as found */
JF(jint, StartSehP2PDeviceStatus)
{
	loadcams(e);
	LOCK;
	for (int i = 0; i < NDEV; i++) if (devs[i].h) push(50, E_STATUS, devs[i].h, 0);
	for (int i = 0; i < ncams; i++)
		if (cams[i].listed) snprintf(push(100 + 20 * i, E_SEH, 0, IP4(192, 168, 1, 101 + i))->s, 512, "%s", cams[i].uid);
	UNLOCK;
	return 0;
}

/************************ live media, talk, recording, snapshots ************************/

JF(jint, reqP2PDeviceAVMedia, jint h, jint type)
{
	LOCK;
	Dev *d = dev(h);
	int ok = d && d->status == 4 && video(&cams[d->cam]);
	if (ok) { d->media = type ? type : 1; d->nextv = d->nexta = now(); }
	UNLOCK;
	return ok ? 0 : -1;
}
JF(jint, StopP2PDeviceAVMedia, jint h) { LOCK; Dev *d = dev(h); if (d) d->media = 0; UNLOCK; return 0; }
JF(jint, getP2PDeviceCurrLiveMode, jint h) { LOCK; Dev *d = dev(h); int m = d ? d->media : 0; UNLOCK; return m; }
JF(jint, reqP2PDeviceRelayData, jint h, jint t) { return 0; }
JF(jint, setP2PDevicePlayFps, jint h, jint fps) { return 0; }
JF(jint, setVideoCodecLock, jint h, jint l, jint x, jint y) { return 0; }
JF(jint, reqP2PDeviceTalk, jint h, jint m)
{
	LOCK;
	Dev *d = dev(h);
	int ok = d && d->status == 4 && (cams[d->cam].kind == CAMERA || cams[d->cam].kind == LAMP);
	if (ok) d->talk = m;
	UNLOCK;
	return ok ? 0 : -1;
}
JF(jint, sendP2PDeviceTalkAudioData, jint h, jbyteArray data, jint n)
{
	LOCK;
	Dev *d = dev(h);
	if (d && d->talk) d->talkBytes += n;
	UNLOCK;
	return d && d->talk ? n : -1;
}
/* resolution (w << 16 | h), quality = encode mode index */
JF(jint, setVideoEncodeInfor, jint h, jint res, jint q, jint fps, jint bps, jint ki)
{
	Cam *c = onl(h);
	if (!c || !video(c)) return -1;
	jobject o = slotobj(e, c, S_MEDIA);
	seti(e, o, "vdFrame_Width", res >> 16); seti(e, o, "vdFrame_Height", res & 0xFFFF);
	if (q) seti(e, o, "vdFrame_EncodeModeIdx", q);
	push(100, E_MEDIAPAR, h, 0);
	return 0;
}
/* 0 brightness, 1 contrast, 15 PTZ speed; moves, patrols, presets and flips just answer */
JF(jint, sendP2PDeviceMediaCmd, jint h, jint cmd, jint v)
{
	static const char *f[16] = { "vdFrame_Brightness", "vdFrame_Contrast", [15] = "vdFrame_PTZSpeed" };
	Cam *c = onl(h);
	if (!c || !video(c)) return -1;
	LOCK; Dev *d = dev(h); if (d) d->cmd = cmd, d->cmdv = v; UNLOCK;
	if (cmd >= 0 && cmd < 16 && f[cmd]) { seti(e, slotobj(e, c, S_MEDIA), f[cmd], v); push(100, E_MEDIAPAR, h, 0); }
	return 0;
}
JF(jobject, readP2PDeviceMediaParams, jint h, jobject o) { return rd(e, h, S_MEDIA, o); }
JF(jint, recordP2PDeviceStartWithType, jint h, jstring path, jint mode, jint fps)
{
	char p[512];
	jstr(e, path, p, sizeof p);
	LOCK;
	Dev *d = dev(h);
	FILE *f = d && d->status == 4 && video(&cams[d->cam]) ? fopen(p, "wb") : NULL;
	if (f) {
		int hd[2] = { JW, JH };
		fwrite("ZGSTUBV1", 1, 8, f); fwrite(hd, 4, 2, f);
		if (d->rec) fclose(d->rec);
		d->rec = f; d->recT0 = d->nextv = now();
		snprintf(d->recPath, sizeof d->recPath, "%s", p);
		snprintf(push(50, E_REC, h, 1)->s, 512, "%s", p);
	}
	UNLOCK;
	return f ? 0 : -1;
}
JF(jint, recordP2PDeviceStart, jint h, jstring path) { return N(recordP2PDeviceStartWithType)(e, k, h, path, 1, 5); }
JF(jint, recordP2PDeviceStop, jint h)
{
	LOCK;
	Dev *d = dev(h);
	if (d && d->rec) {
		fclose(d->rec);
		d->rec = NULL;
		snprintf(push(50, E_REC, h, 0)->s, 512, "%s", d->recPath);
	}
	UNLOCK;
	return 0;
}
JF(jint, getRecordStatus, jint h) { LOCK; Dev *d = dev(h); int r = d && d->rec; UNLOCK; return r; }
/* index 0 (file player): the last frame played; otherwise the device's picture */
JF(jint, saveP2PDevSnapshot, jint h, jstring path, jint idx)
{
	char p[512];
	jstr(e, path, p, sizeof p);
	LOCK;
	Dev *d = idx ? dev(h) : NULL;
	Cam *c = d && video(&cams[d->cam]) ? &cams[d->cam] : NULL;
	const unsigned char *b = c ? c->jpg : lastf;
	int n = c ? c->jlen : lastlen;
	FILE *f = b ? fopen(p, "wb") : NULL;
	if (f) { fwrite(b, 1, n, f); fclose(f); }
	UNLOCK;
	return f ? 0 : -1;
}
JF(jint, P2PDevSnapshotFrameDec, jint h, jint w, jint hh, jbyteArray b, jint n) { return 1; }
JF(jint, requP2PDeviceSnapshotImg, jint h)
{
	LOCK;
	Dev *d = dev(h);
	int ok = d && d->status == 4 && video(&cams[d->cam]);
	if (ok) { Ev *v = push(150, E_IMG, h, 0); v->b = time(NULL); v->data = cams[d->cam].jpg; v->len = cams[d->cam].jlen; }
	UNLOCK;
	return ok ? 0 : -1;
}
JF(jint, sendP2PDeviceUserData, jint h, jbyteArray b, jint n, jint flag) { return onl(h) ? 0 : -1; }
JF(jobject, readP2PDevUserData, jint h, jobject o) { return rd(e, h, S_USERBUF, o); }

/************************ the natives: configuration ************************/

JF(jint, reqDevAlarmConfig, jint h) { return req(h, 0, 150); }
JF(jobject, readP2PDevAlarmConfigData, jint h, jobject o) { return rd(e, h, S_ALARM, o); }
JF(jint, setP2PDevAlarmConfig, jint h, jobject o) { return wr(e, h, S_ALARM, o); }
JF(jobject, readP2PDevAlarmValue, jint h, jobject o) { return rd(e, h, S_ALMVAL, o); }
/* the alarm is open while motion detection has a level */
JF(jint, setP2PDevAlarmOpen, jint h, jint on)
{
	Cam *c = onl(h);
	if (c) { jobject a = slotobj(e, c, S_ALARM); int lv = geti(e, a, "MoveDetLevel"); seti(e, a, "MoveDetLevel", on ? (lv ? lv : 1) : 0); }
	return c ? 0 : -1;
}
JF(jint, isP2PDevAlarmOpened, jint h) { Cam *c = camof(h); return c && geti(e, slotobj(e, c, S_ALARM), "MoveDetLevel") > 0; }
JF(jint, resetP2PDevAlarm, jint h, jint a, jint b) { return 0; }
JF(jint, reqDevWifiInfor, jint h) { return req(h, 1, 150); }
JF(jint, startP2PDevWifiScan, jint h) { return req(h, 1, 1000); }
JF(jobject, readP2PDevWifiInforData, jint h, jobject o) { return rd(e, h, S_WIFI, o); }
JF(jobject, readP2PDevWifiApItem, jint h, jint i, jobject o) { return rdi(e, h, L_WIFIAP, i, o); }
JF(jint, setP2PDevWifiConnect, jint h, jstring ssid, jstring pwd, jint a, jint c2, jint t)
{
	char s[64];
	Cam *c = onl(h);
	if (!c) return -1;
	jstr(e, ssid, s, sizeof s);
	jobject o = slotobj(e, c, S_WIFI);
	sets(e, o, "ConnSSID", s); seti(e, o, "WifiStatus", geti(e, o, "WifiStatus") | 1);
	return 0;
}
JF(jint, setP2PDevWifiDisconnect, jint h)
{
	Cam *c = onl(h);
	if (c) seti(e, slotobj(e, c, S_WIFI), "WifiStatus", geti(e, slotobj(e, c, S_WIFI), "WifiStatus") & ~1);
	return c ? 0 : -1;
}
JF(jint, reqP2PDevSDCardRecConfig, jint h) { return req(h, 2, 150); }
JF(jobject, readP2PDevSDCardRecCfg, jint h, jobject o) { return rd(e, h, S_SDREC, o); }
JF(jint, setP2PDevSDCardRecCfg, jint h, jobject o) { return wr(e, h, S_SDREC, o); }
/* formatting shows SDCardSize -3 for 5 s; the recordings are gone afterwards */
JF(jint, setP2PDevSDCardFormat, jint h)
{
	char d[256], p[600];
	struct dirent *de;
	Cam *c = onl(h);
	if (!c || !video(c)) return -1;
	lists(e, c);
	sddir(c, d, sizeof d);
	DIR *dir = opendir(d);
	while (dir && (de = readdir(dir)))
		if (de->d_name[0] != '.') snprintf(p, sizeof p, "%s/%s", d, de->d_name), unlink(p);
	if (dir) closedir(dir);
	sdscan(e, c);
	c->formatEnd = now() + 5000;
	req(h, 2, 5100);
	return 0;
}
JF(jint, reqP2PSDCardAllFiles, jint h) { Cam *c = onl(h); if (c) lists(e, c), sdscan(e, c); return req(h, 3, 200); }
JF(jobject, readP2PDevRecFileData, jint h, jobject o) { return rd(e, h, S_RECINF, o); }
JF(jobject, readP2PDevRecFileItem, jint h, jint i, jobject o) { return rdi(e, h, L_REC, i, o); }
JF(jint, delDevSDCardFile, jint h, jstring name)
{
	char d[256], n[256], p[600];
	Cam *c = onl(h);
	jstr(e, name, n, sizeof n);
	if (!c || strchr(n, '/') || !*n) return -1;
	sddir(c, d, sizeof d);
	snprintf(p, sizeof p, "%s/%s", d, n);
	int r = unlink(p);
	lists(e, c);
	sdscan(e, c);
	return r ? -1 : 0;
}
JF(jint, reqDevNTPConfig, jint h) { return req(h, 6, 150); }
JF(jobject, readP2PDevNTPConfigData, jint h, jobject o) { return rd(e, h, S_NTP, o); }
JF(jint, setP2PDevNTPConfig, jint h, jobject o) { return wr(e, h, S_NTP, o); }
JF(jint, setDevNTPSyncTime, jint h) { return onl(h) ? 0 : -1; }
JF(jint, reqDevEMailConfig, jint h) { return req(h, 7, 150); }
JF(jobject, readP2PDevEMailConfigData, jint h, jobject o) { return rd(e, h, S_EMAIL, o); }
JF(jint, setP2PDevEMailConfig, jint h, jobject o) { return wr(e, h, S_EMAIL, o); }
/* the mail and FTP tests succeed after a second */
static jint test(JNIEnv *e, jint h, int s, int code)
{
	Cam *c = onl(h);
	if (!c) return -1;
	seti(e, slotobj(e, c, s), "Result", 1);
	sets(e, slotobj(e, c, s), "Msg", "OK");
	return req(h, code, 1000);
}
JF(jint, reqDevEMailTestRes, jint h) { return test(e, h, S_EMAILT, 160); }
JF(jobject, readP2PDevEMailTestResData, jint h, jobject o) { return rd(e, h, S_EMAILT, o); }
JF(jint, reqDevFTPConfig, jint h) { return req(h, 8, 150); }
JF(jobject, readP2PDevFTPConfigData, jint h, jobject o) { return rd(e, h, S_FTP, o); }
JF(jint, setP2PDevFTPConfig, jint h, jobject o) { return wr(e, h, S_FTP, o); }
JF(jint, reqDevFTPTestRes, jint h) { return test(e, h, S_FTPT, 161); }
JF(jobject, readP2PDevFTPTestResData, jint h, jobject o) { return rd(e, h, S_FTPT, o); }
JF(jint, reqDevDDNSConfig, jint h) { return req(h, 9, 150); }
JF(jobject, readP2PDevDDNSConfigData, jint h, jobject o) { return rd(e, h, S_DDNS, o); }
JF(jint, setP2PDevDDNSConfig, jint h, jobject o) { return wr(e, h, S_DDNS, o); }
JF(jint, reqDevIPInfor, jint h) { return req(h, 11, 150); }
JF(jobject, readP2PDevIPInfor, jint h, jobject o) { return rd(e, h, S_IPINFO, o); }
JF(jint, setP2PDevIPInfor, jint h, jobject o)
{
	int r = wr(e, h, S_IPINFO, o);
	Cam *c = camof(h);
	if (!r) gets(e, o, "CamName", c->name, sizeof c->name);
	return r;
}
JF(jint, reqDevUserInfor, jint h) { return req(h, 10, 150); }
JF(jint, readP2PDevUserItemCount, jint h) { Cam *c = camof(h); if (c) lists(e, c); return c ? c->nlst[L_USER] : 0; }
JF(jobject, readP2PDevUserItem, jint h, jint i, jobject o) { return rdi(e, h, L_USER, i, o); }
JF(jint, setP2PDevUserItem, jint h, jint i, jobject o) { return wri(e, h, L_USER, i, o); }
JF(jint, resetP2PDevUserInfor, jint h)
{
	Cam *c = onl(h);
	if (!c) return -1;
	lists(e, c);
	for (int i = 0; i < c->nlst[L_USER]; i++) {
		sets(e, c->lst[L_USER][i], "User", ""); sets(e, c->lst[L_USER][i], "Pwd", ""); seti(e, c->lst[L_USER][i], "Group", 2);
	}
	return 0;
}
JF(jint, saveP2PDevUserInfor, jint h) { return onl(h) ? 0 : -1; }
/* the device's access password: what AddNewP2PDevice and UpdateP2PDevice accept */
JF(jint, setDevAccessPwd, jint h, jstring adm, jstring usr, jstring gst)
{
	char o[64], n[64];
	Cam *c = onl(h);
	jstr(e, adm, o, sizeof o); jstr(e, usr, n, sizeof n);
	if (!c) return -1;
	if (strcmp(o, c->pwd) || !*n) return -2;
	LOCK;
	for (int i = 0; i < NDEV; i++)
		if (devs[i].h == h || (devs[i].h && devs[i].cam == c->idx && !strcmp(devs[i].pwd, c->pwd))) strcpy(devs[i].pwd, n);
	strcpy(c->pwd, n);
	UNLOCK;
	lists(e, c);
	sets(e, c->lst[L_USER][0], "Pwd", n);
	return 0;
}
JF(jint, validDevManagePwd, jint h, jstring pwd)
{
	char p[64];
	Cam *c = onl(h);
	jstr(e, pwd, p, sizeof p);
	return c && !strcmp(p, c->pwd) ? 0 : -1;
}
JF(jint, haveDevManagePwd, jint h) { Cam *c = onl(h); return c && *c->pwd; }
JF(jint, reqDevMusic, jint h) { return onl(h) ? 0 : -1; }
JF(jobject, readP2PDevMuiscInfor, jint h, jobject o) { return rd(e, h, S_MUSIC, o); }
JF(jstring, readP2PDevMuiscFile, jint h, jint i) { return (*e)->NewStringUTF(e, ""); }
JF(jint, stopDevMusicPlay, jint h) { return 0; }
JF(jint, playDevMusic, jint h, jint n, jstring f, jint i) { return 0; }
JF(jint, setDevMusicPlayMode, jint h, jint m) { return 0; }
JF(jint, reqDevAPModeInfor, jint h) { return onl(h) ? 0 : -1; }
JF(jobject, readP2PDevAPModeInfor, jint h, jobject o) { return rd(e, h, S_APMODE, o); }
JF(jint, setP2PDevAPModeInfor, jint h, jobject o) { return wr(e, h, S_APMODE, o); }
/* reboot: offline for 3 s, then online again */
JF(jint, doDevReboot, jint h)
{
	Cam *c = onl(h);
	if (c) { LOCK; reboot(c, 3000); UNLOCK; }
	return c ? 0 : -1;
}
JF(jint, P2PDevISSupportCGI, jint h) { Cam *c = camof(h); return c && video(c); }
/* factoryreset.cgi: settings and password back to the factory's, then a reboot */
JF(jstring, P2PDevCGIProc, jint h, jstring cgi, jint m)
{
	char s[64];
	int i;
	Cam *c = onl(h);
	jstr(e, cgi, s, sizeof s);
	if (!c) return NULL;
	if (!strcmp(s, "factoryreset.cgi")) {
		for (i = 0; i < NSLOT; i++) if (c->obj[i]) (*e)->DeleteGlobalRef(e, c->obj[i]), c->obj[i] = NULL;
		for (i = 0; i < NLST; i++) while (c->nlst[i]) delitem(e, c, i, 0);
		c->lstInit = c->clock = 0;
		LOCK;
		strcpy(c->pwd, "8888");
		reboot(c, 3000);
		UNLOCK;
	}
	return (*e)->NewStringUTF(e, "OK");
}
JF(jint, reqP2PDev433MInfor, jint h) { return req(h, 13, 150); }
JF(jobject, readP2PDev433MInfor, jint h, jobject o) { return rd(e, h, S_433, o); }
JF(jobject, readP2PDev433MSensor, jint h, jint i, jobject o) { return rdi(e, h, L_433, i, o); }
/* 1 learn a new sensor (its code arrives after 3 s), 2 rename, 3 delete (by StoreIndex) */
JF(jint, doP2PDev433MOper, jint h, jint cmd, jstring name, jint v)
{
	char n[64];
	int i, used = 0;
	Cam *c = onl(h);
	if (!c || c->kind != CAMERA) return -1;
	jstr(e, name, n, sizeof n);
	lists(e, c);
	if (cmd == 1 && !c->learnEnd && c->nlst[L_433] < 16) {
		for (i = 0; i < c->nlst[L_433]; i++) used |= 1 << geti(e, c->lst[L_433][i], "StoreIndex");
		for (i = 0; used >> i & 1; i++);
		jobject o = additem(e, c, L_433, NULL);
		sets(e, o, "Name", n); seti(e, o, "StoreIndex", i);
		c->learnEnd = now() + 3000;
		req(h, 13, 3100);
	}
	for (i = c->nlst[L_433] - 1; cmd > 1 && i >= 0; i--)
		if (geti(e, c->lst[L_433][i], "StoreIndex") == v) {
			if (cmd == 2) sets(e, c->lst[L_433][i], "Name", n);
			else delitem(e, c, L_433, i);
		}
	return req(h, 13, 150);
}

/* schedules: lists of type 0..3 (the typeless natives use type 0) */
static int schl(int t) { return L_SCH0 + (t & 3); }
JF(jint, reqDevSchInforType, jint h, jint t) { Cam *c = camof(h); if (c) c->lastSch = t; return req(h, 12, 150); }
JF(jint, reqDevSchInfor, jint h) { return N(reqDevSchInforType)(e, k, h, 0); }
JF(jint, getDevSchRecvType, jint h) { Cam *c = camof(h); return c ? c->lastSch : 0; }
JF(jobject, readP2PDevSchInforType, jint h, jint t, jobject o) { return rd(e, h, S_SCH0 + (t & 3), o); }
JF(jobject, readP2PDevSchInfor, jint h, jobject o) { return rd(e, h, S_SCH0, o); }
JF(jobject, readP2PDevSchItemType, jint h, jint t, jint i, jobject o) { return rdi(e, h, schl(t), i, o); }
JF(jobject, readP2PDevSchItem, jint h, jint i, jobject o) { return rdi(e, h, L_SCH0, i, o); }
JF(jint, setDevSchItemType, jint h, jint t, jint i, jobject o) { return wri(e, h, schl(t), i, o); }
JF(jint, setDevSchItem, jint h, jint i, jobject o) { return wri(e, h, L_SCH0, i, o); }
/* commits a list of n items: items past n are dropped; the device confirms with config code 12 */
JF(jint, saveDevSchInforType, jint h, jint t, jint n)
{
	Cam *c = onl(h);
	if (!c) return -1;
	lists(e, c);
	while (c->nlst[schl(t)] > n && n >= 0) delitem(e, c, schl(t), c->nlst[schl(t)] - 1);
	return req(h, 12, 150);
}
JF(jint, saveDevSchInfor, jint h, jint n) { return N(saveDevSchInforType)(e, k, h, 0, n); }
JF(jint, clearP2PDevSchTimerItemType, jint h, jint t) { return N(saveDevSchInforType)(e, k, h, t, 0); }
JF(jint, clearP2PDevSchTimerItem, jint h) { return N(saveDevSchInforType)(e, k, h, 0, 0); }
JF(jint, resetDevSchInfor, jint h, jint i) { return N(saveDevSchInforType)(e, k, h, 0, 0); }
JF(jint, addP2PDevSchTimerItemType, jint h, jint t, jobject o)
{
	Cam *c = onl(h);
	if (!c || !o) return -1;
	lists(e, c);
	return additem(e, c, schl(t), o) ? req(h, 12, 150) : -1;
}
/* del and end both take the item off the list */
JF(jint, delP2PDevSchTimerItemType, jint h, jint t, jobject o)
{
	Cam *c = onl(h);
	int i;
	if (!c || !o) return -1;
	lists(e, c);
	if ((i = finditem(e, c, schl(t), o)) < 0) return -1;
	delitem(e, c, schl(t), i);
	return 0;
}
JF(jint, endP2PDevSchTimerItemType, jint h, jint t, jobject o) { return N(delP2PDevSchTimerItemType)(e, k, h, t, o); }
JF(jint, addP2PDevSchTimerItem, jint h, jobject o) { return N(addP2PDevSchTimerItemType)(e, k, h, 0, o); }
JF(jint, delP2PDevSchTimerItem, jint h, jobject o) { return N(delP2PDevSchTimerItemType)(e, k, h, 0, o); }
JF(jint, endP2PDevSchTimerItem, jint h, jobject o) { return N(delP2PDevSchTimerItemType)(e, k, h, 0, o); }
/* the alarm clock: ActiveTime is the time it started ringing, 0 when quiet */
JF(jint, requP2PDevSchClockActive, jint h) { return req(h, 21, 150); }
JF(jobject, readP2PDevSchClockActive, jint h, jobject o) { return rd(e, h, S_CLOCK, o); }
JF(jint, resetP2PDevSchClockActive, jint h) { Cam *c = camof(h); if (c) c->clock = 0; return c ? 0 : -1; }

/* IR LED, and the status of lamps and plugs (answered with config code 5) */
JF(jint, reqDevIRLedConfig, jint h) { return req(h, 5, 150); }
JF(jobject, readP2PDevIRLedConfigData, jint h, jobject o) { return rd(e, h, S_IRLED, o); }
JF(jint, setP2PDevIRLedConfig, jint h, jobject o) { return wr(e, h, S_IRLED, o); }
JF(jint, setDevIRLedOn, jint h, jint on)
{
	Cam *c = onl(h);
	if (!c) return -1;
	irset(e, c, "IRLED_Opened", on);
	if (c->kind == PLUG) irbit(e, c, 0x800, on);
	return req(h, 5, 100);
}
/* modes: 0 relay, 1 colour (id 0 off / 1 on), 2 lamp value, 3 PWM LED (id on, value level), 4 all LEDs, 5 SMG */
JF(jint, setDevIRLedControl, jint h, jint mode, jint id, jint v)
{
	Cam *c = onl(h);
	if (!c) return -1;
	switch (mode) {
	case 0: irbit(e, c, 0x800, v); irset(e, c, "IRLED_Opened", v != 0); break;
	case 1: irset(e, c, "LED_EXTCNT", id ? v : 0); irset(e, c, "IRLED_Opened", id != 0); break;
	case 2: irset(e, c, "LED_EXTCNT", v); irset(e, c, "IRLED_Opened", v != 0); break;
	case 3: irbit(e, c, 0x1FF, 0); irbit(e, c, (id ? 0x100 : 0) | (v & 0xFF), 1); break;
	case 4: irbit(e, c, 0x200, !v); break;
	case 5: irbit(e, c, 0x400, !v); break;
	default: return -1;
	}
	return req(h, 5, 100);
}

/************************ SD card playback and downloads ************************/

static int loadclip(Play *p, const char *path)
{
	FILE *f = fopen(path, "rb");
	long n;
	int o, i;
	stopplay(p);
	if (!f) return -1;
	fseek(f, 0, SEEK_END); n = ftell(f); rewind(f);
	p->buf = malloc(n + 1);
	n = fread(p->buf, 1, n, f);
	fclose(f);
	if (n < 16 || memcmp(p->buf, "ZGSTUBV1", 8)) { stopplay(p); return -1; }
	memcpy(&p->w, p->buf + 8, 4); memcpy(&p->h, p->buf + 12, 4);
	for (o = 16; o + 8 <= n; p->n++) { memcpy(&i, p->buf + o + 4, 4); o += 8 + i; }
	p->fr = malloc((p->n + 1) * sizeof *p->fr);
	for (o = 16, i = 0; i < p->n; i++) {
		memcpy(&p->fr[i][2], p->buf + o, 4); memcpy(&p->fr[i][1], p->buf + o + 4, 4);
		p->fr[i][0] = o + 8;
		if (o + 8 + p->fr[i][1] > n) p->fr[i][1] = n - o - 8;
		o += 8 + p->fr[i][1];
	}
	p->dur = p->n ? p->fr[p->n - 1][2] + FRAME_MS : 0;
	p->on = 1; p->last = now();
	return 0;
}
static void seek(Play *p, int ms) { p->pos = ms; for (p->i = 0; p->i < p->n && p->fr[p->i][2] < ms; p->i++); }
/* media information (code 4) first, frames from 300 ms on */
JF(jint, playDevSDCardRecFile, jint h, jstring name, jint t)
{
	char d[256], n[256], p[600];
	Cam *c = onl(h);
	int r;
	jstr(e, name, n, sizeof n);
	if (!c || strchr(n, '/')) return -1;
	sddir(c, d, sizeof d);
	snprintf(p, sizeof p, "%s/%s", d, n);
	LOCK;
	Dev *dv = dev(h);
	if (!dv || (r = loadclip(&dv->sd, p))) { UNLOCK; return -1; }
	seek(&dv->sd, t * 1000);
	dv->sd.pos -= 300;
	Play pl = dv->sd;
	UNLOCK;
	jobject o = slotobj(e, c, S_PLAYINF);
	seti(e, o, "VideoTag", pl.dur); seti(e, o, "FrmW", pl.w); seti(e, o, "FrmH", pl.h); seti(e, o, "AudioTag", 0);
	return req(h, 4, 100);
}
JF(jobject, readP2PDevRecPlayMediaInfor, jint h, jobject o) { return rd(e, h, S_PLAYINF, o); }
JF(jint, stopDevSDCardRecFilePlay, jint h) { LOCK; Dev *d = dev(h); if (d) stopplay(&d->sd); UNLOCK; return 0; }
JF(jint, playDevSDCardRecFileGoto, jint h, jint ms) { LOCK; Dev *d = dev(h); if (d) seek(&d->sd, ms); UNLOCK; return 0; }
JF(jint, pauseDevSDCardPlay, jint h, jint resume) { LOCK; Dev *d = dev(h); if (d) d->sd.paused = !resume; UNLOCK; return 0; }
JF(jint, setDevSDCardPlaySpeed, jint h, jint s) { LOCK; Dev *d = dev(h); if (d) d->sd.speed = s; UNLOCK; return 0; }
JF(jint, isDevSDCardPlayerFree, jint h) { LOCK; Dev *d = dev(h); int r = d && !d->sd.on; UNLOCK; return r; }
/* copies an SD card file to localFile: event 1 with the bytes so far, 2 when done */
JF(jint, addDownloadFile, jint h, jstring name, jstring local, jint a, jint b)
{
	char d[256], n[256], p[600];
	Dl *l = calloc(1, sizeof *l), **pp;
	Cam *c = onl(h);
	jstr(e, name, n, sizeof n); jstr(e, local, l->dst, sizeof l->dst);
	if (c && !strchr(n, '/')) {
		sddir(c, d, sizeof d);
		snprintf(p, sizeof p, "%s/%s", d, n);
		if ((l->in = fopen(p, "rb")) && !(l->out = fopen(l->dst, "wb"))) fclose(l->in), l->in = NULL;
	}
	if (!l->in) { free(l); return -1; }
	l->h = h;
	snprintf(l->name, sizeof l->name, "%s", n);
	LOCK;
	for (pp = &dls; *pp; pp = &(*pp)->next);
	*pp = l;
	UNLOCK;
	return 0;
}
JF(jint, delDownloadFile, jint h, jstring name)
{
	char n[256];
	jstr(e, name, n, sizeof n);
	LOCK;
	for (Dl **pp = &dls, *l; (l = *pp); )
		if (l->h == h && !strcmp(l->name, n)) { fclose(l->in); fclose(l->out); unlink(l->dst); *pp = l->next; free(l); }
		else pp = &l->next;
	UNLOCK;
	return 0;
}

/************************ local file player (nID 0) ************************/

JF(jint, ASFPlayFile, jint id, jstring file)
{
	char p[512];
	jstr(e, file, p, sizeof p);
	LOCK;
	int r = loadclip(&asf, p);
	UNLOCK;
	return r;
}
JF(jint, ASFStopPlay, jint id) { LOCK; stopplay(&asf); UNLOCK; return 0; }
JF(jint, ASFPausePlay, jint id, jint resume) { LOCK; asf.paused = !resume; UNLOCK; return 0; }
JF(jint, ASFGotoTimeV, jint id, jint ms) { LOCK; seek(&asf, ms); UNLOCK; return 0; }
JF(jint, ASFisRuning, jint id) { return asf.on; }
JF(jint, ASFisPlaying, jint id) { return asf.on && !asf.paused; }
JF(jint, ASFGetPlaySpeed, jint id) { return asf.speed; }
JF(jint, ASFSetPlaySpeed, jint id, jint s) { asf.speed = s; return 0; }
JF(jint, ASFGetPlayFileTimeLong, jint id) { return asf.dur; }
JF(jint, ASFGetPlayFileResultion, jint id) { return asf.w << 16 | asf.h; }
JF(jint, ASFGetPlayFileVRCamType, jint id) { return 0; }

/************************ cloud service: unpaid unless a test pays ************************/

/* device support; the service itself is unpaid unless a test pays */
JF(jint, P2PCloudIsSupport, jint h) { Cam *c = camof(h); return c && video(c); }
JF(jint, P2PCloudHaveThisGMTTimeRec__II, jint h, jint s) { return camof(h) ? cloudrec(s, s + 1) : -1; }
JF(jint, P2PCloudHaveThisGMTTimeRec__III, jint h, jint s1, jint s2) { return camof(h) ? cloudrec(s1, s2) : -1; }
JF(jint, P2PCloudPlayThisGMTTimeRec, jint h, jint s)
{
	LOCK;
	Dev *d = dev(h);
	int ok = d && d->status == 4 && !cloudrec(s, s + 1);
	if (ok) { d->cloud = 1; d->cloudPaused = 0; d->cloudT = s * 1000L; d->cloudEnd = time(NULL) - 30; d->nextc = now(); }
	UNLOCK;
	return ok ? 0 : -1;
}
JF(jint, P2PCloudPausePlay, jint h) { LOCK; Dev *d = dev(h); if (d) d->cloudPaused = 1; UNLOCK; return 0; }
JF(jint, P2PCloudStopPlay, jint h) { LOCK; Dev *d = dev(h); if (d) d->cloud = 0; UNLOCK; return 0; }
JF(jint, P2PCloudSetPlayCacheDir, jint h, jstring dir) { return 0; }
/* writes lenSec frames (one a second) to the file at once; the remaining time counts down 3 s */
JF(jint, P2PCloudStartDownloadCloudSave, jint h, jint type, jint start, jstring file, jint len)
{
	char p[512];
	Cam *c = onl(h);
	FILE *f;
	jstr(e, file, p, sizeof p);
	if (!c || cloudrec(start, start + len) || !(f = fopen(p, "wb"))) return -1;
	int hd[2] = { JW, JH };
	fwrite("ZGSTUBV1", 1, 8, f); fwrite(hd, 4, 2, f);
	for (int i = 0; i < (len > 0 && len < 600 ? len : 600); i++) {
		hd[0] = i * 1000; hd[1] = c->jlen;
		fwrite(hd, 4, 2, f); fwrite(c->jpg, 1, c->jlen, f);
	}
	fclose(f);
	LOCK;
	dev(h)->dlEnd = now() + 3000;
	UNLOCK;
	return 0;
}
JF(jint, P2PCloudGetDownloadRemainSec, jint h)
{
	LOCK;
	Dev *d = dev(h);
	long r = d && d->dlEnd > now() ? (d->dlEnd - now() + 999) / 1000 : 0;
	UNLOCK;
	return r;
}
JF(jint, P2PCloudStopDownload, jint h) { LOCK; Dev *d = dev(h); if (d) d->dlEnd = 0; UNLOCK; return 0; }
JF(jint, P2PCloudRequDeviceCfg, jint h) { return onl(h) ? 0 : -1; }
JF(jobject, P2PCloudReadDeviceCfg, jint h, jobject o) { return rd(e, h, S_CLOUDCFG, o); }
JF(jint, P2PCloudSetDeviceCfg, jint h, jobject o) { return wr(e, h, S_CLOUDCFG, o); }
JF(jobject, P2PCloudReadSevInfor, jint h, jobject o) { return rd(e, h, S_CLOUDINF, o); }
JF(jobject, P2PCloudReadKeyInfor, jint h, jint i, jobject o)
{
	if (!o) o = newobj(e, "P2PDataCloudKeyInfor");
	if (paid && i == 0 && o) {
		sets(e, o, "Key", "1030-7KQ2-M9XA-4TZC"); seti(e, o, "Status", 2);
		setj(e, o, "StartTmv", time(NULL) - 5 * 86400L); setj(e, o, "EndTmv", time(NULL) + 25 * 86400L);
	}
	return o;
}
/* unpaid: every key is refused as invalid (RegRes 3) */
JF(jobject, P2PCloudRegKey, jint h, jstring key, jint sec, jlong click, jobject o)
{
	if (!o) o = newobj(e, "P2PDataCloudKeyRegRes");
	if (o) { seti(e, o, "RegRes", paid ? 0 : 3); setj(e, o, "EvtTime", time(NULL)); seti(e, o, "Tag1", 0); }
	return o;
}

/************************ Wi-Fi provisioning and smart connection ************************/

/* done (3) after 5 s: the camera named by DeviceName has joined the network SSID and answers the LAN search */
JF(jint, StartWIFIConfig, jstring ssid, jstring pwd, jstring name, jint g1, jint g2, jint g3)
{
	loadcams(e);
	LOCK;
	jstr(e, name, wifiDev, sizeof wifiDev);
	jstr(e, ssid, wifiSsid, sizeof wifiSsid);
	wifiT = now();
	UNLOCK;
	return 0;
}
JF(jint, GetWIFIConfigStatus)
{
	int s;
	LOCK;
	s = !wifiT ? 0 : now() - wifiT < 5000 ? 1 : 3;
	if (s == 3 && *wifiDev) {
		Cam *c = camfor(wifiDev);
		if (!c->listed) { c->listed = 1; strcpy(c->pwd, "8888"); strcpy(c->name, "Cam"); }
		snprintf(c->wifi, sizeof c->wifi, "%s", wifiSsid);
		if (c->obj[S_WIFI]) sets(e, c->obj[S_WIFI], "ConnSSID", c->wifi);
		if (c->lstInit) ownap(e, c);
	}
	UNLOCK;
	return s;
}
JF(jint, StopWIFIConfig) { LOCK; if (wifiT && now() - wifiT < 5000) wifiT = 0; UNLOCK; return 0; }
JF(jint, ELAINGetLibVersion) { return 1; }
JF(jint, ELAINGetProtoVersion) { return 1; }
JF(jint, ELAINInitSmartConnection, jstring dom, jint port, jint bind) { return 0; }
JF(jint, ELAINStartSmartConnection, jstring ssid, jstring pwd, jstring tok, jbyte enc) { return 0; }
JF(jint, ELAINStopSmartConnection) { return 0; }

/************************ device-side library (demo), renderer: plain answers ************************/

JF(jint, DEVInitP2PDeviceServer, jstring a, jstring b, jstring c, jstring d, jstring f, jstring g, jstring i, jshort t,
	jshort u, jstring s) { return 0; }
JF(void, DEVDestory) { }
JF(jint, DEVGetDevStatus) { return 0; }
JF(jint, DEVGetDevLastError) { return 0; }
JF(jint, DEVSetMyLocalIP, jint ip) { return 0; }
JF(jint, DEVGetOnlineUserCnt) { return 0; }
JF(jint, DEVSendVideoFrameData, jbyteArray b, jint w, jint h) { return 0; }
JF(jint, DEVSendAudioFrameData, jbyteArray b) { return 0; }
JF(jint, DEVSetAVParams, jint a, jint b, jint c, jint d, jint f, jint g, jint i, jint j) { return 0; }
JF(jint, VRNDonSurfaceCreated, jint id) { return 0; }
JF(jint, VRNDonSurfaceChanged, jint id, jint w, jint h) { return 0; }
JF(jint, VRNDonDrawFrame, jint id) { return 0; }
JF(jint, VRNDonScroll, jint id, jfloat x, jfloat y) { return 0; }
JF(jint, VRNDonLongPress, jint id, jint x, jint y) { return 0; }
JF(jint, VRNDonSingleTapUp, jint id, jint x, jint y) { return 0; }
JF(jint, VRNDonDoubleTap, jint id, jint x, jint y) { return 0; }
JF(jint, VRNDGetRenderMode, jint id) { return 0; }
JF(jint, VRNDisVRCam, jint id) { return 0; }
JF(jfloat, VRNDgetScaleFactor, jint id) { return 1.0f; }
JF(jint, VRNDsetScaleFactor, jint id, jfloat f) { return 0; }
JF(jint, VRNDUpdateExtTextureShow, jint id, jint t, jint w, jint h) { return 0; }
JF(jint, VRNDUpdateImageTextureShow, jint id, jint t, jint w, jint h) { return 0; }
JF(jint, VRNDBindCamYUVTextureRender, jint id, jint t) { return 0; }
JF(jint, VRNDResetVideo, jint id) { return 0; }
JF(jint, VRNDSetupCameraType, jint id, jint t) { return 0; }
JF(jint, VRNDGetLenShowMode, jint id) { return 1; }
JF(jint, VRNDGetCameraType, jint id) { return 0; }
JF(jint, VRNDSwitchVRMode, jint id) { return 0; }
JF(jint, VRNDGetLenShowStatus, jint id) { return 0; }

/************************ StubControl: for tests only ************************/

static Dev *online(JNIEnv *e, jstring uid)
{
	char u[64];
	jstr(e, uid, u, sizeof u);
	for (int i = 0; i < NDEV; i++)
		if (devs[i].h && devs[i].status == 4 && !strcmp(cams[devs[i].cam].uid, u)) return &devs[i];
	return NULL;
}
SC(void, setCloudPaid, jboolean b) { paid = b; }
SC(void, setFramesPaused, jboolean b) { framesPaused = b; }
SC(void, setDownloadsHeld, jboolean b) { dlHeld = b; }
/* the last push registration, then forgotten; null if none came since */
SC(jstring, pushInfo)
{
	LOCK;
	jstring r = pushReg[0] ? (*e)->NewStringUTF(e, pushReg) : NULL;
	pushReg[0] = 0;
	UNLOCK;
	return r;
}
/* an image of type imgType (0 list snapshot, 4 doorbell, other alarm types) with the current time */
SC(jint, triggerImage, jstring uid, jint type)
{
	LOCK;
	Dev *d = online(e, uid);
	if (d) {
		Ev *v = push(20, E_IMG, d->h, ++almSeq);
		v->b = time(NULL); v->c = type; v->data = cams[d->cam].jpg; v->len = cams[d->cam].jlen;
	}
	UNLOCK;
	return d ? d->h : 0;
}
/* the alarm clock rings: ActiveTime = now, then config code 21 */
SC(jint, ringClock, jstring uid)
{
	LOCK;
	Dev *d = online(e, uid);
	if (d) { cams[d->cam].clock = time(NULL); push(20, E_CFG, d->h, 21); }
	UNLOCK;
	return d ? d->h : 0;
}
/* the last media command (cmd, value) and the talk audio bytes received; null if not online */
SC(jintArray, mediaState, jstring uid)
{
	LOCK;
	Dev *d = online(e, uid);
	jint r[3] = { d ? d->cmd : 0, d ? d->cmdv : 0, d ? (jint)d->talkBytes : 0 };
	UNLOCK;
	jintArray a = d ? (*e)->NewIntArray(e, 3) : NULL;
	if (a) (*e)->SetIntArrayRegion(e, a, 0, 3, r);
	return a;
}
/* a camera's capability bits: LED_Support of its IR LED config, vdDevCaps of its media params (reported) */
SC(jint, setCaps, jstring uid, jint led, jint media)
{
	LOCK;
	Dev *d = online(e, uid);
	if (d) {
		irset(e, &cams[d->cam], "LED_Support", led); seti(e, slotobj(e, &cams[d->cam], S_MEDIA), "vdDevCaps", media);
		push(20, E_MEDIAPAR, d->h, 0);
	}
	UNLOCK;
	return d ? d->h : 0;
}
/* back to the cameras file's factory state: no handles, settings, passwords or paid cloud kept */
SC(void, reset)
{
	N(DestoryP2PComm)(e, k);
	LOCK;
	for (int i = 0; i < ncams; i++) {
		for (int s = 0; s < NSLOT; s++) if (cams[i].obj[s]) (*e)->DeleteGlobalRef(e, cams[i].obj[s]);
		for (int l = 0; l < NLST; l++) {
			for (int j = 0; j < cams[i].nlst[l]; j++) (*e)->DeleteGlobalRef(e, cams[i].lst[l][j]);
			free(cams[i].lst[l]);
		}
		free(cams[i].jpg);
	}
	while (queue) { Ev *v = queue; queue = v->next; if (v->own) free(v->data); free(v); }
	ncams = camsLoaded = paid = framesPaused = dlHeld = 0;
	pushReg[0] = 0;
	UNLOCK;
}
