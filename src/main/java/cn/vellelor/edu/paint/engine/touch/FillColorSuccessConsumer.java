/*
 * Runs on the main thread once the post-fill snapshot has been saved and recorded, and calls the
 * host's onResetView followed by onUndo.
 */
package cn.vellelor.edu.paint.engine.touch;

import io.reactivex.functions.Consumer;

class FillColorSuccessConsumer implements Consumer<Integer> {
    final FillColorTouchHandler owner;

    FillColorSuccessConsumer(FillColorTouchHandler owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Integer integer) throws Exception {
        owner.host.onResetView();
        owner.host.onUndo();
    }
}
