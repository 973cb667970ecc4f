/*
 * Generates and loads subclasses of FormulaParse at runtime with Javassist. Custom function bodies
 * and per-formula code are compiled from source text into methods of a new class. A calculate()
 * method that calls the formula methods in list order is added, and the class is defined in a
 * fresh MyClassLoader and instantiated. All public entry points are synchronized on the class
 * because they share one lazily created ClassPool and reuse fixed class names; each call detaches
 * its CtClass afterwards so the same name can be made again. checkFuncMethod only compiles and
 * verifies a function, while getFuncExcuteInstance returns an instance holding it.
 */
package kd.swc.hscs.business.cal.generateclass;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.common.vo.FormulaVO;

import org.jetbrains.annotations.NotNull;

public class FormulaAnalysis {
    private static final Log log = LogFactory.getLog(FormulaAnalysis.class);

    private static String className = "kd.swc.hscs.business.cal.base.FormulaParse";

    /**
     * 用来生成代码的类池
     */
    private static ClassPool pool = null;

    public static synchronized FormulaParse getFormulaExcuteInstance(List<FormulaVO> formulaInfoList,
                                                                     Map<String, String> fcMap)
            throws Exception {
        return makeClassAndInstance(formulaInfoList, fcMap, false);
    }

    public static synchronized FormulaParse makeConvertCalClassAndInstance(List<FormulaVO> formulaInfoList, Map<String, String> fcMap)
            throws Exception {
        return makeClassAndInstance(formulaInfoList, fcMap, true);
    }

    /**
     * Builds the class named after FormulaParse with an Impl suffix, or ConvertFormulaCalImpl when
     * isConvertCal is set, and returns a new instance; newInstance needs a usable no-argument
     * constructor.
     */
    @NotNull
    private static FormulaParse makeClassAndInstance(List<FormulaVO> formulaInfoList, Map<String, String> fcMap, boolean isConvertCal) throws Exception {
        if (pool == null) {
            initPool();
        }
        // Guards the rest of the method, which cannot build a class without a pool.
        if (pool == null) {
            throw new KDBizException(
                    ResManager.loadKDString("ClassPool初始化失败，请与系统管理员联系。", "FormulaAnalysis_0",
                            "swc-hscs-business"));
        }

        pool.insertClassPath(new ClassClassPath(FormulaParse.class));// 使类池能找到FormulaParse所在类路径下的类
        CtClass ctClass = null;
        if (isConvertCal) {
            ctClass = pool.makeClass("kd.swc.hscs.business.cal.base.ConvertFormulaCalImpl", pool.get(className));
        } else {
            ctClass = pool.makeClass(className + "Impl", pool.get(className));
        }
        // 自定义函数加入类中
        generateFuncMethods(fcMap, ctClass);

        // 累计及普通公式加入类中
        StringBuffer executeFunBody = new StringBuffer();
        // Returns the same buffer it was given, now holding one call per generated formula method.
        executeFunBody = generateFormulaMethods(formulaInfoList, ctClass, executeFunBody);

        // Example: formulas at indices 0 and 2 that have code produce a body calling formula0()
        // and then formula2().
        String executeFunCode = String.format(Locale.ROOT, "\tpublic void calculate(){\n%s\n}", executeFunBody.toString());
        CtMethod newMehtod = CtNewMethod.make(executeFunCode, ctClass);
        ctClass.addMethod(newMehtod);

        // A new loader each time lets a class with the same name be defined again; each loader
        // owns its own copy of the generated class.
        ClassLoader classLoader = new MyClassLoader(FormulaAnalysis.class.getClassLoader());
        Class clazz = null;
        try {
            clazz = ctClass.toClass(classLoader, classLoader.getClass().getProtectionDomain());
            FormulaParse formulaParseImpl = (FormulaParse)clazz.newInstance();
            return formulaParseImpl;
        }
        catch (VerifyError e) {
            log.error(e);
            throw new Exception(e);
        }
        finally {
            // Removes the class from the pool so the next call can make a class with the same
            // name; this runs on success and on failure.
            ctClass.detach(); //释放资源
            ctClass.defrost();
        }
    }

    private static StringBuffer generateFormulaMethods(List<FormulaVO> formulas, CtClass ctClass, StringBuffer executeFunBody) {
        StringBuffer formulaFunCode = null;
        FormulaVO formulaInfo;
        int len = formulas.size();
        // The list position, not a count of generated methods, names each method, so skipped
        // formulas leave gaps in the numbering.
        for (int index = 0; index < len; index++) {
            formulaInfo = formulas.get(index);
            if (SWCStringUtils.isEmpty(formulaInfo.getExecuteCode())) {
                continue;
            }
            log.info("formula name is {},create formula method name is formula{}", formulaInfo.getName(), index);
            formulaFunCode = new StringBuffer();
            // The formula's executeCode becomes the whole method body, so it must be valid
            // Javassist source statements.
            formulaFunCode.append(String.format(Locale.ROOT, "\tpublic void formula%s(){\n%s\n}\n", index, formulaInfo.getExecuteCode()));
            executeFunBody.append(String.format(Locale.ROOT, "\n\tformula%s();", index));
            try {
                CtMethod newMehtod = CtNewMethod.make(formulaFunCode.toString(), ctClass);
                ctClass.addMethod(newMehtod);
            } catch (Exception ex) {
                log.error("generateFormulaMethods error.", ex);
                // 计算公式[%1$s]生成失败，错误信息为：%2$s
                throw new KDBizException(ex, new ErrorCode("", MessageFormat.format(ResManager.loadKDString("计算公式[{0}]生成失败，错误信息为：{1}", "FormulaAnalysis_2",
                        "swc-hscs-business"), formulaInfo.getName(), ex.getMessage())));
            }

        }
        return executeFunBody;
    }

    /**
     * 向类中添加 普通/累计 函数方法
     * @param fcMap
     * @param ctClass
     */
    private static void generateFuncMethods(Map<String, String> fcMap, CtClass ctClass) {
        // A null or empty map adds no functions.
        if(null == fcMap || fcMap.size() == 0){
            return;
        }
        for (Map.Entry<String, String> entry : fcMap.entrySet()) {
            try {
                // fcMap中的value值就是完整的函数方法
                CtMethod newMehtod = CtNewMethod.make(entry.getValue(), ctClass);
                ctClass.addMethod(newMehtod);
            } catch (Exception ex) {
                // The map key is used only to name the failing function in the error.
                log.error("generateFuncMethods error.", ex);
                // 函数[%1$s]生成失败，错误信息为：%2$s
                throw new KDBizException(ex, new ErrorCode("", MessageFormat.format(ResManager.loadKDString("函数[{0}]生成失败，错误信息为：{1}", "FormulaAnalysis_1",
                        "swc-hscs-business"), entry.getKey(), ex.getMessage())));
            }
        }
    }

    private static synchronized void initPool() {
        if (pool == null) {
            // A pool with no parent; appendSystemPath adds the class loader search path, and the
            // imports let generated source use these packages and classes by simple name.
            pool = new ClassPool(null);
            pool.appendSystemPath();// 为ClassPool添加搜索路径
            pool.importPackage(FormulaParse.class.getPackage().getName());
            pool.importPackage("java.math.BigDecimal");
            pool.importPackage("java.text.SimpleDateFormat");
            pool.importPackage("java.util");
            pool.importPackage("java.lang");
            pool.importPackage("java.util.Date");
            pool.importPackage("java.util.List");
            pool.importPackage("java.util.Calendar");
            pool.importPackage("kd.swc.hscs.business.formula");
            pool.importPackage("kd.swc.hsbp.common.enums.FunctionErrorCodeEnum");
        }
    }

    /**
     * Compiles a function into a throwaway FuncCheckImpl class and instantiates it only to confirm
     * that the source compiles and verifies; nothing is returned and the class is detached
     * afterwards.
     */
    public static synchronized void checkFuncMethod(String funcExp)
            throws Exception {
        if (pool == null) {
            initPool();
        }
        if (pool == null) {
            throw new KDBizException(
                    ResManager.loadKDString("ClassPool初始化失败，请与系统管理员联系。", "FormulaAnalysis_0",
                            "swc-hscs-business"));
        }

        pool.insertClassPath(new ClassClassPath(FormulaParse.class));// 使类池能找到FormulaParse所在类路径下的类
        CtClass ctClass = pool.makeClass("kd.swc.hscs.business.cal.base.FuncCheckImpl", pool.get(className));
        try {
            CtMethod newMehtod = CtNewMethod.make(funcExp, ctClass);
            ctClass.addMethod(newMehtod);
        }
        catch (Exception ex) {
            log.error("addMethod error.", ex);
            throw new KDBizException(ex,
                    new ErrorCode("", ResManager.loadKDString("函数体不正确，无法实例化。", "FormulaAnalysis_3",
                            "swc-hscs-business")));
        }

        ClassLoader classLoader = new MyClassLoader(FormulaAnalysis.class.getClassLoader());
        Class clazz = null;
        try {
            clazz = ctClass.toClass(classLoader, classLoader.getClass().getProtectionDomain());
            clazz.newInstance();
        }
        catch (VerifyError ex) {
            log.error("instance class error.", ex);
            throw new KDBizException(ex,
                    new ErrorCode("", ResManager.loadKDString("函数体不正确，无法实例化。", "FormulaAnalysis_3",
                            "swc-hscs-business")));
        }
        finally {
            ctClass.detach(); //释放资源
            ctClass.defrost();
        }

    }

    public static synchronized FormulaParse getFuncExcuteInstance(String funcExp)
            throws Exception {
        // Called without a null check because initPool itself only builds the pool when it is
        // still null.
        initPool();
        if (pool == null) {
            throw new RuntimeException(
                    ResManager.loadKDString("ClassPool初始化失败，请与系统管理员联系。", "FormulaAnalysis_0",
                            "swc-hscs-business"));
        }

        pool.insertClassPath(new ClassClassPath(FormulaParse.class));// 使类池能找到FormulaParse所在类路径下的类
        CtClass ctClass = pool.makeClass("kd.swc.hscs.business.cal.base.FuncExcuteImpl", pool.get(className));

        // Unlike checkFuncMethod, compile errors here are not translated and leave this method
        // directly.
        CtMethod newMehtod = CtNewMethod.make(funcExp, ctClass);
        ctClass.addMethod(newMehtod);

        ClassLoader classLoader = new MyClassLoader(FormulaAnalysis.class.getClassLoader());
        Class clazz = null;
        try {
            clazz = ctClass.toClass(classLoader, classLoader.getClass().getProtectionDomain());
            FormulaParse funcExcuteImpl = (FormulaParse)clazz.newInstance();
            return funcExcuteImpl;
        }
        catch (VerifyError e) {
            log.error(e);
            throw new Exception(ResManager.loadKDString("函数体不正确，无法实例化。", "FormulaAnalysis_3", "swc-hscs-business"), e);
        }
        finally {
            ctClass.detach(); //释放资源
            ctClass.defrost();
        }

    }

}
