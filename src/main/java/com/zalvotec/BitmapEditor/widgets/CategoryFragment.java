/*
 * One pager page that shows a list of effects for one filter category. onAttach locates the owning
 * BEFragment, onCreateView inflates the list and reads the category index, and the first onStart
 * asks BEFragment to fill that category and then runs any listeners deferred through
 * runWhenInitialised. The isDestroyed flag, set in onDestroy and onDetach, tells
 * CategoryFSPagerAdapter to replace this instance.
 */
package com.zalvotec.BitmapEditor.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solvelin.appsupport.components.TabsView;
import com.zalvotec.BitmapEditor.BEActivity;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.debug.D;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class CategoryFragment extends Fragment {
    public int categoryIndex = 0;
    public boolean initialised, isDestroyed;

    public TabsView<?> effects_list;
    protected LinearLayout effects_presets_container;
    protected ArrayList<Runnable> onInitFinishListeners = new ArrayList<>();
    public BEFragment frag;

    public CategoryFragment() {
        // Not retained, so the fragment is recreated with its activity rather than kept across
        // configuration changes.
        setRetainInstance(false);
    }

    protected void readArgs() {
        this.categoryIndex = getArguments().getInt("id");
        D.w("this.id=" + categoryIndex);
    }

    @Override
    public void onAttach(Context activity) {
        D.w("isDestroyed=" + isDestroyed + ", id=" + categoryIndex + ", this=" + this);
        D.w("context=" + activity);
        super.onAttach(activity);

        // After a rotation the activity's frag field can still be null, so the fragment manager is
        // searched by tag "frag". An Error is thrown if both fail, because onInitFinished
        // dereferences frag.
        frag = (BEFragment) ((BEActivity) activity).frag;
        D.w("frag=" + frag);
        if(frag == null) {
            frag = (BEFragment) ((BEActivity) activity).getSupportFragmentManager().findFragmentByTag("frag");
            D.w("after rotation frag=" + frag);
        }

        if(frag == null)
            throw new Error("invalid state frag=" + frag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.item_pager_category, container, false);
        effects_list = (TabsView<?>) rootView.findViewById(R.id.effects_list);
        effects_list.setSmallSeparator(false);

        // categoryIndex stays 0 until the view is created. Without arguments, getArguments()
        // returns null and this call throws.
        readArgs();
        D.w("id=" + categoryIndex + ", isDestroyed=" + isDestroyed + ", this=" + this + ", effects_list=" + effects_list);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The category is populated once per instance. Only onDestroy resets initialised, and it
        // also sets isDestroyed, which blocks a repeat.
        if(!isDestroyed) {
            if(!initialised)
                onInitFinished();
            initialised = true;
        }
    }

    private void onInitFinished() {
        frag.populateDisplayedCategory(categoryIndex);
        for (Runnable onInitFinishListener : onInitFinishListeners)
            onInitFinishListener.run();
        // Listeners are cleared after running, so each deferred listener runs once.
        onInitFinishListeners.clear();
    }

    @Override
    public void onDestroy() {
        initialised = false;
        isDestroyed = true;
        frag = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isDestroyed= true;
        D.w("isDestroyed=" + isDestroyed+ ", id=" + categoryIndex + ", this=" + this);
    }

    public void runWhenInitialised(Runnable onInitFinishListener) {
        // Runs at once if the category is already populated; otherwise the listener waits for the
        // first onStart.
        if(initialised)
            onInitFinishListener.run();
        else
            onInitFinishListeners.add(onInitFinishListener);
    }
}
