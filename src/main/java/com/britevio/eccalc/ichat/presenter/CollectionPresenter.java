/*
 * Fetches the collection list from the collectionEveryLists URL and hands the raw result to a
 * CollectionContract.View attached at construction.
 */
package com.britevio.eccalc.ichat.presenter;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.collection.CollectionEvery;
import com.britevio.eccalc.ichat.callback.ResultCallback;
import com.britevio.eccalc.ichat.chat.HttpModel;
import com.britevio.eccalc.ichat.contract.CollectionContract;

import java.util.Map;

public class CollectionPresenter extends BasePresenter<CollectionContract.View> {
    public CollectionPresenter(CollectionContract.View view) {
        attachView(view);
    }

    /**
     * 拉取收藏列表
     * @param map
     */
    public void loadCollections(Map<String, String> map) {
        // Skips the request when no view is attached; each callback checks again, since the view
        // may be detached before it fires.
        if (!isViewAttached())
            return;
        new HttpModel<CollectionEvery>(){}.withParams(map)
                .withUrl(MyApplication.getApp().getMessageHelper().collectionEveryLists)
                .fetchList(new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        if (isViewAttached())
                            getView().showCollections(result);
                    }
                    @Override
                    public void onFailure(Object result) {
                        // The failure payload is cast to String for logging, so a payload of
                        // another type throws ClassCastException.
                        if (isViewAttached())
                            getView().logErrorInfo((String) result);
                    }
                    @Override
                    public void onError(String error) {
                        // onError also calls dismissDialog, though this method opens no dialog,
                        // then logs the text; neither error path shows the user a message.
                        if (isViewAttached()) {
                            getView().dismissDialog();
                            getView().logErrorInfo(error);
                        }
                    }
                });
    }
}
