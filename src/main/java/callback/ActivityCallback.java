package callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * Handed to MainActivity by a fragment that hosts child screens: Back pops one of them.
 */
public class ActivityCallback {
    public MainActivity activity;
    public Fragment host;

    public ActivityCallback(MainActivity activity, Fragment host) {
        this.activity = activity;
        this.host = host;
    }

    /** Returns false when the host has no child screen left to go back from. */
    public boolean onBackPressed() {
        if (!host.isAdded()) return false;
        FragmentManager manager = host.getChildFragmentManager();
        if (manager.getBackStackEntryCount() == 0) return false;
        manager.popBackStack();
        return true;
    }
}
