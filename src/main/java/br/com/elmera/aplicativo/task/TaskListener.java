/*
 * Callbacks through which the tasks report progress, success or failure.
 */
package br.com.elmera.aplicativo.task;

public interface TaskListener {
    void progressUpdate(int progress);

    void endSucess();

    void executeError(Throwable error);
}
