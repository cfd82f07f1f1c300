/*
 * Saves a WebView state Bundle to a file named after the engine view's current session. The
 * session is resolved when the task runs. The write is then queued on the shared StateExec
 * executor in WebViewClientAccess. There the bundle is flattened through a Parcel and written to
 * sessionCache/<id>.dat under the e0_2.E directory.
 */
package app.browser4;

import android.os.Bundle;
import android.os.Parcel;

import com.soltevo.android.tbmozac.view.MozacEngineView;

import app.util.UtilBase;
import history.AppServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kotlinx.coroutines.e0_2;

import mozilla.components.browser.session.Session;

public final class SessionSaveTask implements Runnable {
   public final MozacEngineView engineView;
   /**
    * Read only inside the queued job, so changes made to this bundle before that job runs end up
    * in the file.
    */
   public final Bundle bundle;

   public SessionSaveTask(Bundle bundle, MozacEngineView engineView) {
      this.engineView = engineView;
      this.bundle = bundle;
   }

   @Override
   public final void run() {
      Session session = AppServices.resolveSession(this.engineView.getSystemEngineView().getSession$browser_engine_system_release());
      // With no resolvable session, nothing is saved.
      if (session != null) {
         try {
            WebViewClientAccess.logger.execute(new Runnable() {
               @Override
               public final void run() {
                  String id = session.getId();
                  Bundle state = SessionSaveTask.this.bundle;
                  UtilBase.NamedExecutor executor = WebViewClientAccess.logger;
                  // The class-wide lock makes saves run one at a time, so two writes never
                  // interleave.
                  synchronized(WebViewClientAccess.class) {
                     FileOutputStream stream = null;
                     // Writes the parcelled state bundle to sessionCache/<session id>.dat
                     try {
                        File dir = new File(e0_2.E + "/sessionCache");
                        if (!dir.exists()) {
                           dir.mkdirs();
                        }

                        // A new FileOutputStream truncates, so saving the same session id again
                        // replaces the earlier file.
                        File file = new File(dir.getPath(), id + ".dat");
                        stream = new FileOutputStream(file);
                        Parcel parcel = Parcel.obtain();
                        state.writeToParcel(parcel, 0);
                        byte[] bytes = parcel.marshall();
                        // The parcel is recycled before the write because only the marshalled byte
                        // copy is needed.
                        parcel.recycle();
                        stream.write(bytes, 0, bytes.length);
                     } catch (Exception ignored) {
                     } finally {
                        if (stream != null) {
                           try {
                              stream.flush();
                              stream.close();
                           } catch (IOException ignored) {
                           }
                        }
                     }
                  }
               }
            });
         } catch (Exception ignored) {
         }
      }

   }
}
