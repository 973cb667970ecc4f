/*
 * Turns raw calculation item results into the typed values stored on result entries. Numbers are
 * rounded to the system default scale and checked against a length pattern, and text falls back to
 * an empty string. Dates are taken from a Date, an epoch-millisecond Long or yyyy-MM-dd text. It
 * also maps a calculation type to its block code, and every method is static, sharing only the
 * logger and the pattern.
 */
package kd.swc.hscs.business.cal.result.calitemhandle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;

public class SaveCalItemHelper {

    public static final Log logger = LogFactory.getLog(SaveCalItemHelper.class);

    /**
     * Accepts an optional minus sign, 1 to 13 integer digits and, if a point is present, 1 to 10
     * fraction digits; for example -1234567890123.5 matches while 12345678901234 (14 integer
     * digits) does not.
     */
    public static final Pattern isNum = Pattern.compile("^(\\-)?\\d{1,13}+(\\.\\d{1,10})?$");

    public static BigDecimal getItemBigDecimalResult(Object itemResult){
        String value = String.valueOf(itemResult);
        // Null is tested before the text because String.valueOf(null) gives "null"; both null and
        // empty text yield zero rather than an error.
        if(itemResult==null || "".equals(value)){
            return BigDecimal.ZERO;
        }
        BigDecimal bigDecimal = new BigDecimal(value);
        BigDecimal formatBigDecimal = bigDecimal.setScale(CalUtils.getSystemDefaultScal(),
            RoundingMode.HALF_UP);
        String plainString = formatBigDecimal.toPlainString();
        // The check runs on the rounded plain string, so more than 13 integer digits, or a default
        // scale above 10 fraction digits, makes every save fail here.
        if(!isNum.matcher(plainString).matches()){
            throw new KDBizException(
                ResManager.loadKDString("保存失败，数值型字段超过长度限制。", "SaveCalItemHelper_0", "swc-hscs-business", new Object[0]));
        }

        return formatBigDecimal;

    }

    public static String getCalBlock(String calType) {
        if ("afterTaxCal".equals(calType))
            return "1";
        if ("onlyPreTaxCal".equals(calType)
            || "preTaxCal".equals(calType))
            return "0";
        return " ";
    }

    public static String getItemStringResult(Object itemResult) {
        if (itemResult == null)
            return "";
        return String.valueOf(itemResult);
    }

    public static Date getItemDateResult(Object itemResult) {
        try {
            if (itemResult == null)
                return null;
            if (itemResult instanceof Date)
                return (Date)itemResult;
            // A Long is read as epoch milliseconds in the system time zone; any other type is
            // turned into text and parsed as yyyy-MM-dd in that zone.
            if (itemResult instanceof Long) {
                Calendar cal = Calendar.getInstance(KDDateUtils.getSysTimeZone());
                cal.setTimeInMillis(((Long)itemResult).longValue());
                return cal.getTime();
            }
            return SWCDateTimeUtils.parseDate(String.valueOf(itemResult), "yyyy-MM-dd", KDDateUtils
                .getSysTimeZone());
        } catch (ParseException e) {
            // A malformed date is logged and gives null instead of stopping the save.
            logger.error("parse date error :" + e.getMessage(), e);
            return null;
        }
    }
}
