/*
 * Runs on the io scheduler after a successful flood fill. It builds a mode-4, type-7 DrawInfo,
 * fills it with the host's full image, and records it. The returned 0 is ignored by
 * FillColorSuccessConsumer.
 */
package cn.vellelor.edu.paint.engine.touch;

import androidx.annotation.NonNull;

import cn.vellelor.edu.paint.bean.DrawInfo;

import io.reactivex.functions.Function;

class FillColorInfoFunction implements Function<Integer, Integer> {
    final FillColorTouchHandler owner;

    FillColorInfoFunction(FillColorTouchHandler owner) {
        this.owner = owner;
    }

    @Override
    public Integer apply(@NonNull Integer integer) throws Exception {
        DrawInfo info = new DrawInfo();
        info.setMode(4);
        info.setImgType(7);
        info.setOriginImgType(7);
        owner.host.saveFullImage(info);
        owner.host.recordDrawInfo(info);
        return 0;
    }
}
