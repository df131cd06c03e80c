/*
 * Hosts a stack of child ViewControllers and shows the top one by replacing the contents of
 * mContainerViewId in a fragment transaction. Push and pop update the stack, visibleController and
 * each child's parent link before committing. They commit only when a FragmentManager exists;
 * otherwise onStart or onHiddenChanged commits the top of the stack later. Back and key events go
 * to the visible controller, and an unhandled back press falls through to a pop.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.altarel.RealTimesSDK.R;

import java.util.Iterator;
import java.util.Stack;

public class NavigationController extends ViewController
{
    /**
     * Only style 1 has animations in commitTransition; any other value gives no animation.
     */
    private int animationStyle;
    private Drawable backgroundDrawable;
    private Stack<ViewController> controllerStack;
    /**
     * Tracks the top of the stack after each push and pop.
     */
    private ViewController visibleController;
    /**
     * Set by commitTransition and not cleared anywhere in this class. After the first commit,
     * onStart and onHiddenChanged forward to the visible controller instead of committing again.
     */
    private boolean transitioning;

    public NavigationController()
    {
        this.animationStyle = 1;
        this.controllerStack = new Stack<ViewController>();
    }

    /**
     * 返回根视图控制器。
     * 栈为空时返回当前显示的视图控制器。
     */
    public ViewController getRootViewController()
    {
        return this.controllerStack.isEmpty() ? this.visibleController
                : this.controllerStack.elementAt(0);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState)
    {
        // Plain view that fills its parent, using backgroundDrawable or bkg_content when none is
        // set.
        View contentView = new View(getActivity());
        Drawable background = backgroundDrawable;
        if (background == null) {
            background = getResources().getDrawable(R.drawable.bkg_content);
        }
        contentView.setBackgroundDrawable(background);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                0);
        contentView.setLayoutParams(params);
        return contentView;
    }

    public void pushViewController(ViewController viewController, boolean animated, boolean detachPreviousControllers)
    {
        // Clears every previous controller's parent link and empties the stack, so the pushed
        // controller becomes the new root.
        if (detachPreviousControllers) {
            Iterator<ViewController> iterator = this.controllerStack.iterator();
            while (iterator.hasNext()) {
                iterator.next()
                        .setParentViewController(null);
            }
            this.controllerStack.clear();
        }
        this.controllerStack.push(viewController);
        this.visibleController = viewController;
        viewController.setParentViewController(this);
        // Without a FragmentManager the controller is only recorded; onStart commits the top
        // later.
        if (getFragmentManager() != null) {
            commitTransition(viewController, true, animated);
        }
    }

    public void pushViewController(ViewController viewController, boolean animated)
    {
        pushViewController(viewController, animated, false);
    }

    public boolean popViewController(boolean animated)
    {
        int count = this.controllerStack.size();
        // The root is never popped; false tells onBackKeyPressed that nothing was popped.
        if (count <= 1) {
            return false;
        }

        if (this.visibleController != null) {
            this.visibleController.setParentViewController(null);
        }
        // The new top is read before pop removes the old one; the removed controller's parent link
        // was already cleared through visibleController.
        ViewController controller = this.controllerStack.elementAt(count - 2);
        this.controllerStack.pop();
        this.visibleController = controller;
        if (getFragmentManager() != null) {
            commitTransition(controller, false, animated);
        }

        return true;
    }

    public void popToRootViewController(boolean animated)
    {
        int count = this.controllerStack.size();

        if (count > 1) {
            // Pops count - 1 times, clearing each parent link; with 4 controllers it pops 3 and
            // leaves the root visible.
            for (int i = 1; i < count; i++) {
                this.controllerStack.pop()
                        .setParentViewController(null);
            }
            this.visibleController = this.controllerStack.peek();
            if (getFragmentManager() != null) {
                commitTransition(this.visibleController, false, animated);
            }
        }
    }

    @Override
    public boolean onBackKeyPressed()
    {
        // The visible controller gets the back key first. If it does not consume it, a pop is
        // tried, and false is returned when only the root remains so the caller can handle back
        // itself.
        boolean popped = false;
        if (this.visibleController != null) {
            if (!this.visibleController.onBackKeyPressed()) {
                popped = popViewController(true);
            }
            else {
                popped = true;
            }
        }
        return popped;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return (this.visibleController == null) ? false : this.visibleController
                .onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return (this.visibleController == null) ? false : this.visibleController
                .onKeyUp(keyCode, event);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Drops the controllers without clearing their parent links.
        if (!this.controllerStack.isEmpty()) {
            this.controllerStack.clear();
            this.visibleController = null;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (!this.controllerStack.isEmpty()) {
            // Before any transition, the top controller is committed without animation; after one,
            // the visible child just gets onStart.
            if (!this.transitioning) {
                ViewController controller = this.controllerStack.peek();
                if (getFragmentManager() != null) {
                    commitTransition(controller, true, false);
                }
            }
            else if (this.visibleController != null) {
                this.visibleController.onStart();
            }
        }
    }

    @Override
    public void onStop()
    {
        // The child stops before this controller does.
        if (this.visibleController != null) {
            this.visibleController.onStop();
        }
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        // Same choice as onStart: before any transition the top is committed; after one, the
        // hidden state is passed to the visible child.
        if (!this.transitioning && !this.controllerStack.isEmpty()) {
            ViewController controller = this.controllerStack.peek();
            if (getFragmentManager() != null) {
                commitTransition(controller, true, false);
            }
        }
        else if (this.visibleController != null) {
            this.visibleController.onHiddenChanged(hidden);
        }
    }

    private void commitTransition(ViewController controller, boolean isNewController,
            boolean animated)
    {
        // commitAllowingStateLoss commits even after state has been saved, where commit() would
        // throw. Push uses slide_in_right and slide_left, and pop uses slide_right and
        // slide_out_right.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        this.transitioning = true;
        if (animated) {
            switch (this.animationStyle) {
                case 1: {
                    int enter;
                    int exit;
                    if (isNewController) {
                        enter = R.anim.slide_in_right;
                        exit = R.anim.slide_left;
                    }
                    else {
                        enter = R.anim.slide_right;
                        exit = R.anim.slide_out_right;
                    }
                    transaction.setCustomAnimations(enter, exit);
                }
                break;
                default:
                    break;
            }
        }
        transaction.replace(this.mContainerViewId, controller);
        transaction.commitAllowingStateLoss();
    }
}
