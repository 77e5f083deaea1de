/*
 * Keeps one Bundle for the whole process: storeBundle either keeps the first bundle it is given or
 * merges later ones into it with putAll, where a repeated key takes the newer value. takeBundle
 * hands back what has been collected and empties the holder, so a second take returns null.
 */
package app.image;

import android.os.Bundle;

public class BundleHolder {

    private Bundle mBundle = null;
    private static BundleHolder instance = null;

    private BundleHolder()
    {
    }

    /**
     * Creates the single instance on the first call; the lock is on the class, so parallel first
     * calls still get one instance.
     */
    public synchronized static BundleHolder getInstance()
    {
        return null != instance ? instance : (instance = new BundleHolder());
    }

    public Bundle takeBundle()
    {
        Bundle bundle = mBundle;
        mBundle = null;
        return bundle;
    }
    
    public void storeBundle(Bundle bundle)
    {
        if (null == mBundle)
            mBundle = bundle;
        else 
            mBundle.putAll(bundle);
    }
}
