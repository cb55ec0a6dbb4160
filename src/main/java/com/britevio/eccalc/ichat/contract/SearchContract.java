/*
 * Adds the single callback SearchPresenter uses to deliver room search results.
 */
package com.britevio.eccalc.ichat.contract;

public interface SearchContract extends BaseView {
    interface View extends BaseView.View {


        void showSearchResults(Object result);
    }
}
