/*
 * Hosts one tab's content. It stores the content fragment's class and arguments in its own
 * arguments and inflates a layout with a child container. On first creation it instantiates that
 * class by reflection and adds it as ROOT_FRAGMENT on the child back stack. Because that add is
 * itself a back-stack entry, a count of one means only the root is showing, which
 * popChildBackStack and popToRoot both rely on.
 */
package com.talvoro.view.tabs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvoro.R;
import com.talvoro.fragments.BaseFragment;

public class TabRootFragment extends Fragment {

    private Class<?> fragmentClass;
    private Bundle fragmentArgs;

    public static TabRootFragment createInstance(Class<?> fragmentClass, Bundle fragmentArgs) {
        TabRootFragment fragment = new TabRootFragment();
        Bundle arguments = new Bundle();
        // Class is Serializable, so the content class survives in the argument bundle when the
        // fragment is recreated.
        arguments.putSerializable("FRAGMENT_CLASS", fragmentClass);
        arguments.putBundle("FRAGMENT_ARGS", fragmentArgs);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fragmentArgs = getArguments().getBundle("FRAGMENT_ARGS");
            fragmentClass = (Class<?>) getArguments().getSerializable("FRAGMENT_CLASS");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_root, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only on a fresh start: after a state restore the child manager brings back the existing
        // child, and adding again would create a second root.
        if (savedInstanceState == null) {
            Fragment rootFragment = createChildFragment();
            if (rootFragment != null) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.add(R.id.fragment_container, rootFragment, "ROOT_FRAGMENT");
                // Recording the root add makes entry 0 the root, the anchor popToRoot returns to.
                transaction.addToBackStack("TabRoot");
                transaction.commit();
            }
        }
    }

    private Fragment createChildFragment() {
        try {
            // newInstance needs an accessible no-arg constructor; on failure the stack trace is
            // printed and null is returned, so no child is added.
            Fragment fragment = (Fragment) fragmentClass.newInstance();
            if (fragmentArgs != null) {
                fragment.setArguments(fragmentArgs);
            }
            return fragment;
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean popChildBackStack() {
        boolean result = true;
        // Example: the root plus two pushed screens give a count of 3, so one entry is popped and
        // true is returned; with only the root (count 1) nothing is popped and false is returned.
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            getChildFragmentManager().popBackStack();
        } else {
            result = false;
        }
        return result;
    }

    public void popToRoot() {
        FragmentManager.BackStackEntry rootEntry = getChildFragmentManager().getBackStackEntryAt(0);
        if (rootEntry != null) {
            // Flag 0 pops only the entries above the root entry and keeps the root itself.
            getChildFragmentManager().popBackStack(rootEntry.getId(), 0);
        }
    }


    @Nullable
    public BaseFragment getRootFragment() {
        // The cast throws if the content class is not a BaseFragment; the lookup returns null
        // before the root add has executed.
        return (BaseFragment) getChildFragmentManager().findFragmentByTag("ROOT_FRAGMENT");
    }
}
