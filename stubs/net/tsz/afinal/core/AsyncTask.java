// Stand-in for afinal's net.tsz.afinal.core.AsyncTask: the platform's android.os.AsyncTask.
package net.tsz.afinal.core;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
