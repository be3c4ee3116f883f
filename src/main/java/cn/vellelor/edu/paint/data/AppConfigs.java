/*
 * Constant arrays exposed as interface fields: four reward and four VIP price labels, each in two
 * text forms, plus two pairs of ad slot ids.
 */
package cn.vellelor.edu.paint.data;

public interface AppConfigs {

    String[] rewardPriceLabels = {"30元", "15元", "5元", "1元"};
    String[] vipPriceLabels = {"60元", "30元", "6元", "2元"};
    String[] rewardPriceSymbols = {"¥30", "¥15", "¥5", "¥1"};
    String[] vipPriceSymbols = {"¥60", "¥30", "¥6", "¥2"};

    String[] adSlotIdsPrimary = {"YOUR_AD_SLOT_ID_1", "YOUR_AD_SLOT_ID_2"};
    String[] adSlotIdsSecondary = {"YOUR_AD_SLOT_ID_3", "YOUR_AD_SLOT_ID_4"};

}
