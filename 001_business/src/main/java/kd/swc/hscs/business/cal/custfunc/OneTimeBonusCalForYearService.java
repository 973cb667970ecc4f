/*
 * Computes a tax-optimised split between taxable salary income and a one-time annual bonus. The
 * entry method first validates its inputs and taxes the unadjusted split. It then walks the bands
 * of the tax-rate table from CalUtils and, for each band value the total income reaches, moves the
 * bonus to that band value and keeps the split with the lowest total tax. Tax for each part is
 * rate times amount minus a quick deduction, chosen in getRateInfoMap by fixed income thresholds.
 * An output-type code selects whether the bonus, the adjustment, the tax or the tax saved is
 * returned.
 */
package kd.swc.hscs.business.cal.custfunc;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.constants.TaxRateConstants;

/**
 * <p>公式函数【全年一次性奖金税优测算】服务类</p>
 *
 */
public class OneTimeBonusCalForYearService {

    /**
     * 输出结果类型--全年一次性奖金
     **/
    private static final int OUTPUTRESULTTYPE_ZERO = 0;
    /**
     * 输出结果类型--奖金调整金额
     **/
    private static final int OUTPUTRESULTTYPE_ONE = 1;
    /**
     * 输出结果类型--应纳税额
     **/
    private static final int OUTPUTRESULTTYPE_TWO = 2;
    /**
     * 输出结果类型--奖金降低的税款金额
     **/
    private static final int OUTPUTRESULTTYPE_THREE = 3;

    /**
     * Returns null when resultType is outside 0-3. The BigDecimal passed for the output type is
     * checked by value, so 2.0 is accepted and intValue gives 2.
     */
    public BigDecimal oneTimeBonusCalForYear(BigDecimal allSalary, BigDecimal oneTimeBonus, BigDecimal adjustType, BigDecimal adjustmentRange, BigDecimal outPutResultType) {
        // 校验入参
        checkParams(allSalary, oneTimeBonus, adjustType, adjustmentRange, outPutResultType);
        // 某月累计工资收入与全年一次性奖金之和
        BigDecimal totalValue = allSalary.add(oneTimeBonus);
        // The loop below reads this map by keys 1 to 7 and uses taxBandValue; getRateInfoMap reads
        // it by the TAX_BAND constants and uses taxRate, salaryDeduct and bonusDeduct.
        Map<Integer, Map<String, BigDecimal>> taxRateMap = CalUtils.getTaxRateMap();
        // 未调整时的应纳税额
        BigDecimal oriTaxValue = this.getOriginalTaxValue(allSalary, oneTimeBonus, taxRateMap);

        // A null adjustment mode counts as 0, which means no salary may be moved into the bonus.
        if (adjustType == null) {
            adjustType = BigDecimal.ZERO;
        }
        // A range of zero is treated the same as null, so a range of 0 means no cap at all rather
        // than no adjustment.
        if (adjustmentRange != null && adjustmentRange.compareTo(BigDecimal.ZERO) == 0) {
            adjustmentRange = null;
        }
        // A null output type defaults to 0, which returns the bonus amount.
        int resultType = 0;
        if (outPutResultType != null) {
            resultType = outPutResultType.intValue();
        }
        // = =========== = 一次性奖金税优测算最优解 = =========== =
        // 输出结果
        BigDecimal result = null;
        // 税率表信息
        Map<String, BigDecimal> rateInfoMap  = null;
        // 最优解对应的税档值（初始值）
        BigDecimal minTaxBandValue = null;
        // 应纳税额（初始值）
        BigDecimal minTaxValue = null;
        // 奖金调整金额（初始值）
        BigDecimal minAdjustValue = null;
        // 工资薪金应税所得（初始值）
        BigDecimal minSalaryValue = null;
        // 一次性奖金（初始值）
        BigDecimal minBonusValue = null;
        // Only bands 1 to 7 are tried, in ascending order, and each one proposes setting the bonus
        // exactly to that band's value.
        for (int taxBand = 1; taxBand < 8; taxBand++) {
            rateInfoMap = taxRateMap.get(taxBand);
            // 当前税档值
            BigDecimal tempTaxBandValue = rateInfoMap.get("taxBandValue");
            // 小于当前税档，不用继续测算
            if (totalValue.compareTo(tempTaxBandValue) < 0) {
                // Band values are expected to rise, so once the total income is below one band's
                // value, no later band is tried.
                break;
            }
            // 奖励调整值 = 税档值 - 全年一次性奖金
            BigDecimal tempValue = tempTaxBandValue.subtract(oneTimeBonus);
            // 减法 > 0 表示需要给一次性奖金加上正收入
            if (tempValue.compareTo(BigDecimal.ZERO) > 0) {
                // 不调整工资薪金，结束测算
                if (adjustType.compareTo(BigDecimal.ONE) != 0) {
                    // A positive gap means salary would move into the bonus; unless the mode is
                    // exactly 1, the search stops at the first band that needs this.
                    break;
                }
                // 工资薪金调低金额有限制时，有上限值
                if (adjustmentRange != null) {
                    // The cap only limits moving salary into the bonus. A negative gap, where
                    // bonus moves into salary, is never capped.
                    tempValue = tempValue.min(adjustmentRange);
                }
            }
            // 全年一次性奖金
            BigDecimal tempBonuxValue = oneTimeBonus.add(tempValue);
            // 工资薪金应税所得
            BigDecimal tempSalaryValue = totalValue.subtract(tempBonuxValue);
            // 本次调整后的应纳税额 = 工资薪金的应纳税额 + 一次性奖金的应纳税额
            BigDecimal tempTaxValue = getOriginalTaxValue(tempSalaryValue, tempBonuxValue, taxRateMap);
            // 本次的税额比较小，则取为新的最优解
            if (minTaxValue == null || tempTaxValue.compareTo(minTaxValue) < 0) {
                // Only a strictly lower tax replaces the current best, so on equal tax the lower
                // band found first is kept.
                minTaxValue = tempTaxValue;
                minBonusValue = tempBonuxValue;
                minSalaryValue = tempSalaryValue;
                minAdjustValue = tempValue;
                minTaxBandValue = tempTaxBandValue;
            }
        }
        // 比较未调整时的应纳税额
        if (minTaxValue == null || oriTaxValue.compareTo(minTaxValue) < 0) {
            // 无需调整
            switch (resultType) {
                case OUTPUTRESULTTYPE_ZERO:
                    result = oneTimeBonus;
                    break;
                case OUTPUTRESULTTYPE_ONE:
                    result = BigDecimal.ZERO;
                    break;
                case OUTPUTRESULTTYPE_TWO:
                    result = oriTaxValue;
                    break;
                case OUTPUTRESULTTYPE_THREE:
                    result = BigDecimal.ZERO;
                    break;
                default:
                    break;
            }
            // Reached when no band applied or when the unadjusted tax is strictly lower; on a tie
            // the adjusted branch below is used.
            return result;
        }
        // 修改应税工资的最小值，设置为不低于最优解税档对应的所得额
        if (minSalaryValue == null) {
            minSalaryValue = BigDecimal.ZERO;
        }
        // The salary part is raised to at least the chosen band value, and the bonus then takes
        // the rest of the total; minTaxValue is not recalculated after this.
        minSalaryValue = minSalaryValue.max(minTaxBandValue);
        minBonusValue = totalValue.subtract(minSalaryValue);
        // Positive means the bonus was lowered. For example, a bonus of 40000 with a band value of
        // 36000 gives 4000.
        minAdjustValue = oneTimeBonus.subtract(minBonusValue);
        switch (resultType) {
            case OUTPUTRESULTTYPE_ZERO:
                result = minBonusValue;
                break;
            case OUTPUTRESULTTYPE_ONE:
                result = minAdjustValue;
                break;
            case OUTPUTRESULTTYPE_TWO:
                result = minTaxValue;
                break;
            case OUTPUTRESULTTYPE_THREE:
                // Tax saved is the unadjusted tax minus the best tax, and it can be zero when the
                // two are equal.
                result = oriTaxValue.subtract(minTaxValue);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * <p>获得工资薪金与全年一次性奖金的应纳税额之和</p>
     * @param allSalary     工资、薪金所得
     * @param oneTimeBonus  全年一次性奖金
     */
    private BigDecimal getOriginalTaxValue(BigDecimal allSalary, BigDecimal oneTimeBonus, Map<Integer, Map<String, BigDecimal>> taxRateMap) {
        // 工资、薪金所得的应纳税额
        BigDecimal salaryTaxValue = this.salaryTaxCal(allSalary, taxRateMap);
        // 全年一次性奖金的应纳税额
        BigDecimal oneTimeBonusValue = this.oneTimeBonusCal(oneTimeBonus, taxRateMap);
        // 两者应纳税额之和
        return salaryTaxValue.add(oneTimeBonusValue);
    }

    /**
     * <p>全年一次性奖金的应纳税额</p>
     */
    private BigDecimal oneTimeBonusCal(BigDecimal oneTimeBonus, Map<Integer, Map<String, BigDecimal>> taxRateMap) {
        // 应纳税额 = 全年一次性奖金 * 税率 - 奖金速算扣除数
        Map<String, BigDecimal> rateInfoMap = this.getRateInfoMap(oneTimeBonus, taxRateMap);
        // Example: a bonus in the second band is multiplied by that band's taxRate, and the band's
        // bonusDeduct is then subtracted.
        BigDecimal result = oneTimeBonus.multiply(rateInfoMap.get("taxRate")).
                subtract(rateInfoMap.get("bonusDeduct"));
        return result;
    }

    /**
     * <p>工资、薪金所得的应纳税额</p>
     */
    private BigDecimal salaryTaxCal(BigDecimal allSalary, Map<Integer, Map<String, BigDecimal>> taxRateMap) {
        // 应纳税额 = 应纳税所得额 * 税率 - 速算扣除数
        Map<String, BigDecimal> rateInfoMap = this.getRateInfoMap(allSalary, taxRateMap);
        // get the item property rate & salaryDeduct
        BigDecimal result = allSalary.multiply(rateInfoMap.get("taxRate")).
                subtract(rateInfoMap.get("salaryDeduct"));
        // Uses salaryDeduct where oneTimeBonusCal uses bonusDeduct; both pick the band through the
        // same thresholds in getRateInfoMap.
        return result;
    }
    
    private void checkParams(BigDecimal allSalary, BigDecimal oneTimeBonus, BigDecimal adjustType, BigDecimal adjustmentRange, BigDecimal outPutResultType) {
        // Salary and bonus must be present and not negative; every failure throws KDBizException
        // with a localized message.
        if (allSalary == null || BigDecimal.ZERO.compareTo(allSalary) > 0) {
            throw new KDBizException(ResManager.loadKDString("函数【全年一次性奖金税优测算】的入参【综合所得应纳税所得额】"
                    + "值不能为空或为负，函数计算失败。", "OneTimeBonusCalForYearService_0", "swc-hscs-business", new Object[0]));
        }
        if (oneTimeBonus == null || BigDecimal.ZERO.compareTo(oneTimeBonus) > 0) {
            throw new KDBizException(ResManager.loadKDString("函数【全年一次性奖金税优测算】的入参【全年一次性奖金】"
                    + "值不能为空或为负，函数计算失败。", "OneTimeBonusCalForYearService_1", "swc-hscs-business", new Object[0]));
        }
        // The mode must be null, 0 or 1, compared by value so that 1.00 also passes.
        if (adjustType != null && adjustType.compareTo(BigDecimal.ZERO) != 0 && adjustType.compareTo(BigDecimal.ONE) != 0) {
            throw new KDBizException(ResManager.loadKDString("函数【全年一次性奖金税优测算】的入参【税优调整模式】"
                    + "值不匹配，函数计算失败。", "OneTimeBonusCalForYearService_2", "swc-hscs-business", new Object[0]));
        }
        if (adjustmentRange != null && adjustmentRange.compareTo(BigDecimal.ZERO) < 0) {
            throw new KDBizException(ResManager.loadKDString("函数【全年一次性奖金税优测算】的入参【工资可调范围】"
                    + "值不能为负，函数计算失败。", "OneTimeBonusCalForYearService_3", "swc-hscs-business", new Object[0]));
        }
        // The output type must be null or one of 0 to 3, the same codes as the OUTPUTRESULTTYPE
        // constants.
        if (outPutResultType != null && outPutResultType.compareTo(BigDecimal.ZERO) != 0 && outPutResultType.compareTo(BigDecimal.ONE) != 0
                && outPutResultType.compareTo(new BigDecimal("2")) != 0 && outPutResultType.compareTo(new BigDecimal("3")) != 0) {
            throw new KDBizException(ResManager.loadKDString("函数【全年一次性奖金税优测算】的入参【输出结果】"
                    + "值不匹配，函数计算失败。", "OneTimeBonusCalForYearService_4", "swc-hscs-business", new Object[0]));
        }
    }

    /**
     * <p>获取该对应的税率，速算扣除数</p>
     */
    private Map<String, BigDecimal> getRateInfoMap(BigDecimal value, Map<Integer, Map<String, BigDecimal>> taxRateMap) {
        Map<String, BigDecimal> rateInfoMap = new HashMap<>(3);
        // Upper bounds are inclusive; for example, 36000 falls in band one and 36000.01 in band
        // two.
        if (value.compareTo(BigDecimal.ZERO) > 0 && value.compareTo(new BigDecimal("36000")) <= 0) {
            rateInfoMap = taxRateMap.get(TaxRateConstants.TAX_BAND_ONE);
        } else if (value.compareTo(new BigDecimal("36000")) > 0 && value.compareTo(new BigDecimal("144000")) <= 0) {
            rateInfoMap = taxRateMap.get(TaxRateConstants.TAX_BAND_TWO);
        } else if (value.compareTo(new BigDecimal("144000")) > 0 && value.compareTo(new BigDecimal("300000")) <= 0) {
            rateInfoMap = taxRateMap.get(TaxRateConstants.TAX_BAND_THREE);
        } else if (value.compareTo(new BigDecimal("300000")) > 0 && value.compareTo(new BigDecimal("420000")) <= 0) {
            rateInfoMap = taxRateMap.get(TaxRateConstants.TAX_BAND_FOUR);
        } else if (value.compareTo(new BigDecimal("420000")) > 0 && value.compareTo(new BigDecimal("660000")) <= 0) {
            rateInfoMap = taxRateMap.get(TaxRateConstants.TAX_BAND_FIVE);
        } else if (value.compareTo(new BigDecimal("660000")) > 0 && value.compareTo(new BigDecimal("960000")) <= 0) {
            rateInfoMap = taxRateMap.get(TaxRateConstants.TAX_BAND_SIX);
        } else if (value.compareTo(new BigDecimal("960000")) > 0) {
            rateInfoMap = taxRateMap.get(TaxRateConstants.TAX_BAND_SEVEN);
        } else {
            // Zero or negative amounts get a zero rate and zero deductions, so their tax is 0.
            rateInfoMap = new HashMap<>(4);
            rateInfoMap.put("taxRate", BigDecimal.ZERO);
            rateInfoMap.put("salaryDeduct", BigDecimal.ZERO);
            rateInfoMap.put("bonusDeduct", BigDecimal.ZERO);
        }
        return rateInfoMap;
    }
}
