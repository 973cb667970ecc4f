package kd.swc.hscs.mservice.api;

/**
 * Checks an algorithm definition passed as a string and reports the result as text.
 */
public interface IFuncCheckService {

    /**
     * 校验算法
     *
     * @param defInfo 算法信息
     * @return 校验结果
     */
    String checkFuncMethod(String defInfo);
}
