/*
 * Stand-in for libmain.so, the app's native Python runtime, which comes from the device build and
 * can't be had here. nativeStart hands the entrypoint on to the machine's python3, run in
 * androidArgument with the service's settings in its environment, and returns when it ends.
 * pythonHome is left unused, since python3 keeps its own home.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT void JNICALL Java_org_obdanix_android_PythonService_nativeStart(
    JNIEnv *env, jclass cls, jstring androidPrivate, jstring androidArgument, jstring serviceEntrypoint,
    jstring pythonName, jstring pythonHome, jstring pythonPath, jstring pythonServiceArgument)
{
    jstring given[] = {androidPrivate, androidArgument, serviceEntrypoint, pythonName, pythonPath, pythonServiceArgument};
    const char *value[6];
    for (int i = 0; i < 6; i++) value[i] = (*env)->GetStringUTFChars(env, given[i], NULL);
    char script[4096];
    snprintf(script, sizeof script, "%s/%s", value[1], value[2]);

    pid_t child = fork();
    if (child == 0) {
        setenv("ANDROID_PRIVATE", value[0], 1);
        setenv("ANDROID_ARGUMENT", value[1], 1);
        setenv("PYTHON_NAME", value[3], 1);
        setenv("PYTHONPATH", value[4], 1);
        setenv("PYTHON_SERVICE_ARGUMENT", value[5], 1);
        if (chdir(value[1]) == 0) execlp("python3", "python3", script, (char *) NULL);
        perror("python3");
        _exit(127);
    }
    if (child > 0) waitpid(child, NULL, 0);

    for (int i = 0; i < 6; i++) (*env)->ReleaseStringUTFChars(env, given[i], value[i]);
}
