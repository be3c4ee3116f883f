/*
 * Handles an error from saving the post-fill snapshot by calling the host's onResetView and then
 * onUndo, the same calls the success handler makes.
 */
package cn.vellelor.edu.paint.engine.touch;

import io.reactivex.functions.Consumer;

class FillColorErrorConsumer implements Consumer<Throwable> {
    final FillColorTouchHandler owner;

    FillColorErrorConsumer(FillColorTouchHandler owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Throwable throwable) throws Exception {
        owner.host.onResetView();
        owner.host.onUndo();
    }
}
