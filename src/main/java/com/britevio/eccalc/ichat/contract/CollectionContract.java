/*
 * Adds the single callback CollectionPresenter uses to deliver fetched collections.
 */
package com.britevio.eccalc.ichat.contract;

public interface CollectionContract extends BaseView {
    interface View extends BaseView.View {


        void showCollections(Object result);
    }
}
