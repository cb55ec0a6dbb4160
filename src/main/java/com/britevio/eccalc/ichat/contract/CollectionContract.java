package com.britevio.eccalc.ichat.contract;

public interface CollectionContract extends BaseView {
    /**
     * Collection view; it receives the raw request result.
     */
    interface View2 extends BaseView.View2 {


        void showCollections(Object result);
    }
}
