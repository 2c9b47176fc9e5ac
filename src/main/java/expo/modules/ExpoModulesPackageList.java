package expo.modules;

import expo.modules.core.BasePackage;
import expo.modules.kotlin.modules.Module;
import java.util.Arrays;
import java.util.List;
import org.torsatra.edgesign.EdgeSignPackage;

/** The app's packages and modules, as Expo autolinking lists them. */
public class ExpoModulesPackageList {
  public static List<BasePackage> getPackageList() {
    return Arrays.<BasePackage>asList(
        new EdgeSignPackage());
  }

  public static List<Class<? extends Module>> getModulesList() {
    return Arrays.<Class<? extends Module>>asList();
  }
}
