/*
 * Searches chat rooms through the chatRoomsList URL and passes the raw result to a
 * SearchContract.View attached at construction.
 */
package com.britevio.eccalc.ichat.presenter;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.message.SearchMucRoom;
import com.britevio.eccalc.ichat.callback.ResultCallback;
import com.britevio.eccalc.ichat.chat.HttpModel;
import com.britevio.eccalc.ichat.contract.SearchContract;

import java.util.Map;

public class SearchPresenter extends BasePresenter<SearchContract.View> {
    private SearchContract.View view;

    public SearchPresenter(SearchContract.View view2) {
        attachView(view2);
        view = view2;
    }

    public void searchRooms(Map<String, String> params) {
        // getView() != null is the same test as isViewAttached, made before the request and again
        // on success; onError and onFailure are empty, so a failed search gives the view no
        // callback at all.
        if (getView() != null) {
            new HttpModel<SearchMucRoom>(){}.withParams(params)
                    .withUrl(MyApplication.getApp().getMessageHelper().chatRoomsList)
                    .fetchList(new ResultCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            if (getView() != null) {
                                getView().showSearchResults(result);
                            }

                        }

                        @Override
                        public void onError(String err) {


                        }

                        @Override
                        public void onFailure(Object result) {

                        }

                    });
        }

    }

}
