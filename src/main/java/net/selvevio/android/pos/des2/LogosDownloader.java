package net.selvevio.android.pos.des2;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.selvevio.android.pos.db.FCTpvDbAdapter;

/**
 * Descarga en paralelo los logos de los productos y los guarda en la base de datos.
 */
public class LogosDownloader {

   private final ExecutorService executor;
   private final Context context;
   private ActualizaProgresoCallback progresoCallback;

   public LogosDownloader(ExecutorService executor_, Context context_) {
      executor = executor_;
      context = context_;
   }

   /**
    * Descarga cada imagen de la lista en el executor y guarda en la base de datos las que tengan contenido,
    * informando del progreso al empezar y al terminar cada una.
    */
   void dowloadImageList(List<ImageInfo> imagenes) {
      // Each image reports progress twice, at start and at finish, so the whole list adds up to
      // 50. For example, with 5 images each report is 5.0 and the 10 reports total 50. With an
      // empty list the value is never used.
      double progresoUnitario = (50d / (imagenes.size() * 2));
      CompletionService<ImageData> completionService = new ExecutorCompletionService<ImageData>(executor);

      for (final ImageInfo imagenInfo : imagenes) {
         completionService.submit(new Callable<ImageData>() {
            @Override
            public ImageData call() throws Exception {
               // This runs on an executor thread, so the callback can be called from several
               // threads at once.
               actualizaProgreso(imagenInfo.getImageName() + "-I", progresoUnitario);
               return imagenInfo.downloadImage();
            }
         });
      }

      FCTpvDbAdapter db = null;
      try {
         db = new FCTpvDbAdapter(context);
         db.open();
         // Guardamos cada imagen según va terminando su descarga
         for (int i = 0, n = imagenes.size(); i < n; i++) {
            // take returns the tasks in completion order, not submission order. One take per
            // submitted task is done.
            Future<ImageData> f = completionService.take();
            ImageData imageData = f.get();
            // Images with null or empty bytes are not stored, but their finish progress is still
            // reported.
            guardaImagen(db, imageData);
            actualizaProgreso(imageData.getImageName() + "-F", progresoUnitario);
         }
      }
      catch (InterruptedException e) {
         // Restore the interrupted status
         Thread.currentThread().interrupt();
      }
      catch (ExecutionException e) {
         // The cause is rethrown as unchecked. Images not yet taken are not stored.
         throw launderThrowable(e.getCause());
      }
      finally {
         if (db != null) {
            db.close();
         }
      }
   }

   /**
    * @param db
    * @param imageData
    */
   private void guardaImagen(FCTpvDbAdapter db, ImageData imageData) {
      byte[] bytesImagen = imageData.getBytes();
      if (bytesImagen != null && bytesImagen.length > 0) {
         db.insertLogo(imageData.getImageName(), bytesImagen);
      }
   }

   /**
    * Devuelve las RuntimeException, lanza los Error y envuelve en una IllegalStateException el resto.
    * 
    * @param t
    * @return
    */
   public static RuntimeException launderThrowable(Throwable t) {
      // The RuntimeException is returned so the caller can write "throw launderThrowable(...)".
      // Errors and any other type are thrown from inside this method instead.
      if (t instanceof RuntimeException) {
         return (RuntimeException) t;
      }
      else if (t instanceof Error) {
         throw (Error) t;
      }
      else {
         throw new IllegalStateException("Not unchecked", t);
      }
   }

   public void setActualizarProgresoCallback(ActualizaProgresoCallback callback) {
      progresoCallback = callback;
   }

   private void actualizaProgreso(String msg, double valor) {
      if (progresoCallback != null) {
         progresoCallback.actualizaProgreso(msg, valor);
      }
   }
}
