/*
 * Hosts a forum module's browse screen as a child fragment in forum_browse_root_frame. moduleId is
 * read from the ModuleId argument in onCreateView and passed on to the child, which a posted
 * runnable adds after the activity is created. onResume registers an ActivityCallback for this
 * fragment with MainActivity.
 */
package app.forum.topic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.news.today199.R;

import callback.ActivityCallback;
import util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        try {
        Handler handler = new Handler();
        // Posting with no delay runs the transaction after the current callback returns. The
        // isAdded check skips it if the fragment was removed in the meantime. The tag check stops
        // a child that is already present from being replaced by a second one.
        handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                if (!isAdded())
                    return;
                
                if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
                    Fragment newFragment = new ForumBrowseFragment();
                    Bundle args = new Bundle();
                    args.putLong("ModuleId", moduleId);
                    newFragment.setArguments(args);
                    
                    // Keeps the child instance across activity recreation, so the tag lookup finds
                    // it again.
                    newFragment.setRetainInstance(true);
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.forum_browse_root_frame, newFragment, "ForumBrowseFragment");
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                }
            }
        }, 0);
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext)getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        moduleId = getArguments().getLong("ModuleId");
        View rootView = inflater.inflate(R.layout.forum_browse_root, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        try
        {
            setMenuVisibility(true);
            // A host that is not MainActivity makes the cast throw; this is logged and leaves the
            // callback unset.
            MainActivity mainActivity = (MainActivity)getActivity();
            mainActivity.setActionCallback(new ActivityCallback(mainActivity, this));
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
