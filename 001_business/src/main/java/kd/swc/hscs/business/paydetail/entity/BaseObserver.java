package kd.swc.hscs.business.paydetail.entity;

/**
 * @Description 错误收集观察者基类接口
 */
public interface BaseObserver {
}
