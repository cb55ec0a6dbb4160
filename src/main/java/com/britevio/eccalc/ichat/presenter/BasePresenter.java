/*
 * Stores one attached view; after detachView, getView returns null, which presenters check through
 * isViewAttached before touching it.
 */
package com.britevio.eccalc.ichat.presenter;

import com.britevio.eccalc.ichat.contract.BaseView;

public class BasePresenter<V extends BaseView.View> {
    private V view;

    public void attachView(BaseView.View view2){
        view = (V)view2;
    }

    public V getView() {
        return view;
    }

    public void detachView(){
        view = null;
    }

    public boolean isViewAttached(){
        return view != null;
    }
}
