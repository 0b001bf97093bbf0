package com.soldevo.locale;
import static org.robolectric.Shadows.shadowOf;
import android.app.Application;
import android.content.Intent;
import java.io.*;
import java.util.zip.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import com.soldevo.locale.service.EtService;
@RunWith(RobolectricTestRunner.class)
public final class LicDbgTest {
  final Application app = RuntimeEnvironment.getApplication();
  @Test public void dbg() throws Exception {
    org.robolectric.shadows.ShadowLog.stream = System.out;
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      out.putNextEntry(new ZipEntry("configuration.xml"));
      out.write(("<configuration><entries><entry><key>lvMlH8bSWzmOqGoPSzusmtV4O</key><integer>2</integer></entry></entries><plugins></plugins></configuration>").getBytes("UTF-8"));
    }
    try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("configuration.zip"))) { out.write(bytes.toByteArray()); }
    System.out.println("DBG load=" + Configuration2.loadFromInternalFile(app));
    try { new GenericConfig(new ByteArrayInputStream(("<configuration><entries><entry><key>lvMlH8bSWzmOqGoPSzusmtV4O</key><integer>2</integer></entry></entries><plugins></plugins></configuration>").getBytes("UTF-8"))); System.out.println("DBG gc ok"); } catch (Throwable t) { t.printStackTrace(System.out); }
    EtService.startUpdate(app, true);
    Intent et = shadowOf(app).getNextStartedService();
    System.out.println("DBG et=" + et);
    Robolectric.buildService(EtService.class, et).create().startCommand(0, 1);
    Thread.sleep(3000);
    Intent i; while ((i = shadowOf(app).getNextStartedService()) != null) System.out.println("DBG started " + i);
  }
}
