/*
 * Collects descriptive data about a fixed set of optional modules by loading each named class
 * reflectively and calling its static getProperties and getLicenses methods. gatherInformation
 * fills a list of property maps that getBundleList exposes. The static getAllBundles builds
 * BundleInfo objects, each pairing a Property wrapper with License wrappers. A name whose class is
 * absent or lacks the expected method is skipped, so both results cover only the modules present
 * at run time.
 */
package de.brilaro.android.core.info;

import de.brilaro.android.core.api.API;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InfoBuild extends Info {

    /**
     * Class names probed in this order; both result lists follow it, minus the entries that fail
     * to load.
     */
    private static final String[] allClasses = new String[]{"de.brilaro.core.Bundle", "de.brilaro.vfsapi.Bundle", "de.brilaro.projectmanager.Bundle",
            "de.brilaro.supportiety.client.Bundle", "de.brilaro.athentech.perfectlyclear.Bundle", "de.brilaro.shoppingcart.Bundle",
            "de.brilaro.cewe.Bundle", "de.brilaro.bitmapapi.Bundle", "de.brilaro.cewe.locfinder.Bundle"
    };
    /**
     * Filled only by hasClass during gatherInformation and never cleared, so each further
     * gathering run appends the maps again.
     */
    private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

    public InfoBuild() {
        super(8);
    }

    @Override
    protected void gatherInformation(StatusListener listener) {
        for (int i = 0; i < allClasses.length; i++) {
            hasClass(allClasses[i]);
        }
        listener.onDone();
    }

    @Override
    public Object getSuccesValue(Item item) {
        return API.SDK_CURRENT;
    }

    public List<Map<String, String>> getBundleList() {
        return list;
    }

    /**
     * Invokes the static no-argument getProperties with a null receiver and appends the returned
     * map. Any failure, from a missing class to a result that is not a Map, gives false and adds
     * nothing.
     */
    private boolean hasClass(String key) {

        Class<?> b;
        try {
            b = Class.forName(key);
            Method m = b.getDeclaredMethod("getProperties");
            Object invoke = m.invoke(null);
            Map<String, String> map = (Map<String, String>) invoke;
            list.add(map);
            return true;
        } catch (ClassNotFoundException e) {

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Builds a fresh list on each call, independent of instance state. getLicenses is called
     * before getProperties, so a class lacking getLicenses is left out even if it has properties;
     * a null license list throws inside the loop, and that bundle is dropped as well.
     */
    public static List<BundleInfo> getAllBundles() {
        List<BundleInfo> infos = new ArrayList<BundleInfo>();
        for (String c : allClasses) {
            try {
                Class<?> clazz = Class.forName(c);
                List<License> list = new ArrayList<License>();
                Method m2 = clazz.getDeclaredMethod("getLicenses");
                List<Map<String, String>> lics= (List<Map<String, String>>) m2.invoke(null);
                m2 = clazz.getDeclaredMethod("getProperties");
                Map<String, String> properties= (Map<String, String>) m2.invoke(null);
                Property p=new Property();
                p.values=properties;
                for (Map<String,String> m:lics) {
                    License lic=new License();
                    lic.values=m;
                    list.add(lic);
                }


                infos.add(new BundleInfo(list, p));

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e)
            {

            }
        }

        return infos;
    }

    /**
     * Read-only view over a properties map keyed by manifest-style header names; each getter
     * returns null when its key is absent.
     */
    public static final class Property {
        private Map<String,String> values;

        public String getBundleName() {
            return values.get("Bundle-Name");
        }

        public String getBundleVersion() {
            return values.get("Bundle-Version");
        }

        public String getBundleDescription() {
            return values.get("Bundle-Description");
        }


        public String getBundleGitCommit() {
            return values.get("Bundle-git-commit");
        }

        public String getBundlePackage() {
            return values.get("Bundle-SymbolicName");
        }

    }

    /**
     * Read-only view over one license map, keyed by the lower-case names the getters ask for.
     */
    public static final class License {
        private Map<String,String> values;

        public String getName() {
            return values.get("name");
        }
        public String getModuleDescription() {
            return values.get("module");
        }
        public String getType() {
            return values.get("type");
        }
        public String getLink() {
            return values.get("link");
        }
        public String getFullLicense() {
            return values.get("fulllicense");
        }
        public String getAuthor() {
            return values.get("author");
        }
    }
    public static class BundleInfo {

        private List<License> licenses;
        private Property properties;
        public BundleInfo(List<License> licenses, Property properties) {
            this.licenses=licenses;
            this.properties=properties;
        }
        public List<License> getLicenses() {
            return licenses;
        }
        public Property getProperties() {
            return properties;
        }

    }
}
