/*
 * Stand-in for the GNU Go engine library (libgnugo) that com.landedor.tools.gnugo.Gnugo loads: it
 * hands the work on to Debian's gnugo program over GTP. process() saves the page's SGF through
 * Gnugo.randTempFileAndSaveContent, has gnugo load it (loadsgf answers the colour to move), play
 * one move for that colour (genmove) and write the position (printsgf) to a file from
 * Gnugo.randTempFileName, and returns that file's text through
 * Gnugo.readTempFileContentAndRemoveIt; both temporary files are removed.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

#define GNUGO_PROGRAM "/usr/games/gnugo"

JNIEXPORT void JNICALL Java_com_landedor_tools_gnugo_Gnugo_initEngine(JNIEnv *env, jclass cls) {
}

/* Reads one GTP answer (it ends with an empty line) into buf; returns 0 on success. */
static int read_answer(FILE *in, char *buf, size_t size) {
    char line[1024];
    buf[0] = '\0';
    while (fgets(line, sizeof line, in)) {
        if (strcmp(line, "\n") == 0)
            return 0;
        strncat(buf, line, size - strlen(buf) - 1);
    }
    return -1;
}

/* Runs gnugo on the SGF file inpath and writes the position after one move to outpath. */
static int play_one_move(const char *inpath, const char *outpath) {
    int to_engine[2], from_engine[2];
    if (pipe(to_engine) || pipe(from_engine))
        return -1;
    pid_t pid = fork();
    if (pid < 0)
        return -1;
    if (pid == 0) {
        dup2(to_engine[0], 0);
        dup2(from_engine[1], 1);
        close(to_engine[1]);
        close(from_engine[0]);
        execl(GNUGO_PROGRAM, "gnugo", "--mode", "gtp", (char *)NULL);
        _exit(127);
    }
    close(to_engine[0]);
    close(from_engine[1]);
    FILE *out = fdopen(to_engine[1], "w");
    FILE *in = fdopen(from_engine[0], "r");
    char answer[4096];
    int rc = -1;
    fprintf(out, "loadsgf %s\n", inpath);
    fflush(out);
    if (read_answer(in, answer, sizeof answer) == 0 && answer[0] == '=') {
        const char *colour = strstr(answer, "white") ? "white" : "black";
        fprintf(out, "genmove %s\n", colour);
        fflush(out);
        if (read_answer(in, answer, sizeof answer) == 0 && answer[0] == '=') {
            fprintf(out, "printsgf %s\n", outpath);
            fflush(out);
            if (read_answer(in, answer, sizeof answer) == 0 && answer[0] == '=')
                rc = 0;
        }
    }
    fprintf(out, "quit\n");
    fclose(out);
    while (read_answer(in, answer, sizeof answer) == 0)
        ;
    fclose(in);
    waitpid(pid, NULL, 0);
    return rc;
}

static jstring call_string(JNIEnv *env, jclass cls, const char *name, const char *sig, jobject a, jobject b) {
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (!m)
        return NULL;
    return (jstring)(b ? (*env)->CallStaticObjectMethod(env, cls, m, a, b) : (*env)->CallStaticObjectMethod(env, cls, m, a));
}

JNIEXPORT jstring JNICALL Java_com_landedor_tools_gnugo_Gnugo_process(JNIEnv *env, jclass cls, jobject context, jstring content) {
    jstring injava = call_string(env, cls, "randTempFileAndSaveContent",
                                 "(Landroid/content/Context;Ljava/lang/String;)Ljava/lang/String;", context, content);
    if ((*env)->ExceptionCheck(env) || !injava)
        return NULL;
    jstring outjava = call_string(env, cls, "randTempFileName", "(Landroid/content/Context;)Ljava/lang/String;", context, NULL);
    if ((*env)->ExceptionCheck(env) || !outjava)
        return NULL;

    const char *inpath = (*env)->GetStringUTFChars(env, injava, NULL);
    const char *outpath = (*env)->GetStringUTFChars(env, outjava, NULL);
    int rc = play_one_move(inpath, outpath);
    (*env)->ReleaseStringUTFChars(env, injava, inpath);
    (*env)->ReleaseStringUTFChars(env, outjava, outpath);

    jmethodID remove = (*env)->GetStaticMethodID(env, cls, "removeTempFile", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, cls, remove, injava);
    jstring result = call_string(env, cls, "readTempFileContentAndRemoveIt", "(Ljava/lang/String;)Ljava/lang/String;", outjava, NULL);
    if (rc != 0 && !(*env)->ExceptionCheck(env))
        result = NULL;
    return result;
}
