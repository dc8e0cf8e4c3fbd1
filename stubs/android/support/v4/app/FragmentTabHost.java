/*
 * Stand-in for the newer support-v4's FragmentTabHost (only support-v4 r7 is served here): a TabHost whose
 * tabs each show a fragment, made from the tab's class and tagged with the tab's tag, in the container.
 */
package android.support.v4.app;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

/**
 * Unlike the library class, tab changes commit at once, even before the host is attached to a
 * window, and no current-tab state is saved or restored.
 */
public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {
    private final HashMap<String, Class<?>> fTabClasses = new HashMap<String, Class<?>>();
    private final HashMap<String, Bundle> fTabArguments = new HashMap<String, Bundle>();
    private Context fContext;
    private FragmentManager fFragmentManager;
    private int fContainerId;
    private Fragment fShownFragment;
    private OnTabChangeListener fOnTabChangeListener;

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        setup();
        fContext = context;
        fFragmentManager = manager;
        fContainerId = containerId;
        super.setOnTabChangedListener(this);
    }

    public void addTab(TabSpec tabSpec, Class<?> fragmentClass, Bundle arguments) {
        tabSpec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return new View(fContext);
            }
        });
        fTabClasses.put(tabSpec.getTag(), fragmentClass);
        fTabArguments.put(tabSpec.getTag(), arguments);
        addTab(tabSpec);
    }

    @Override
    public void setOnTabChangedListener(OnTabChangeListener listener) {
        fOnTabChangeListener = listener;
    }

    @Override
    public void onTabChanged(String tabId) {
        FragmentTransaction transaction = fFragmentManager.beginTransaction();
        if (fShownFragment != null) {
            transaction.detach(fShownFragment);
        }
        fShownFragment = fFragmentManager.findFragmentByTag(tabId);
        if (fShownFragment == null) {
            // An unknown tag throws NullPointerException here, not the library's
            // IllegalStateException.
            fShownFragment = Fragment.instantiate(fContext, fTabClasses.get(tabId).getName(), fTabArguments.get(tabId));
            transaction.add(fContainerId, fShownFragment, tabId);
        } else {
            transaction.attach(fShownFragment);
        }
        transaction.commit();
        if (fOnTabChangeListener != null) {
            fOnTabChangeListener.onTabChanged(tabId);
        }
    }
}
