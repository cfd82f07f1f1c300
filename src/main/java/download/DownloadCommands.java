package download;

import app.download.DownloadTask2;

/**
 * Commands on a download task; every implementation here builds a DownloadRequest and hands it to
 * f or a dispatcher.
 */
public interface DownloadCommands {

    void a(DownloadTask2 downloadTask2, String str, boolean z);

    void b(DownloadTask2 downloadTask2, String str);

    void c(DownloadTask2 downloadTask2);

    void d(boolean z, boolean z2, boolean z3);

    void deleteAll();

    void e(DownloadTask2 downloadTask2);

    /**
     * Entry point that every other command funnels its built request into.
     */
    void f(DownloadRequest downloadRequest);

    void g();

    void h();

    void i(DownloadTask2 downloadTask2);

    void initialize();

    void j(DownloadTask2 downloadTask2);

    void k(DownloadTask2 downloadTask2);

    void l(DownloadTask2 downloadTask2, boolean z);

    void m(DownloadTask2 downloadTask2, boolean z);

    void n(int i, DownloadTask2 downloadTask2);

    void o(DownloadTask2 downloadTask2, boolean z);

    void p(DownloadTask2 downloadTask2, String str);

    void q(DownloadTask2 downloadTask2, boolean z);

    void r(DownloadTask2 downloadTask2);

    void s(DownloadTask2 downloadTask2, long j);

    void t(DownloadTask2 downloadTask2, boolean z);

    void u(DownloadTask2 downloadTask2);

    void v();

    void w();

}
