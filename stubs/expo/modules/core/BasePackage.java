// Stand-in for the Expo host program (it cannot run here): only the members this app calls.
package expo.modules.core;

import android.content.Context;
import expo.modules.core.interfaces.ApplicationLifecycleListener;
import java.util.Collections;
import java.util.List;

/** Stand-in: an Expo package, asked for its listeners of the application's life. */
public class BasePackage {
  public List<? extends ApplicationLifecycleListener> createApplicationLifecycleListeners(Context context) {
    return Collections.emptyList();
  }
}
