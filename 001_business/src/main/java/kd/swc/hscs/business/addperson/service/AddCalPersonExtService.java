package kd.swc.hscs.business.addperson.service;

import kd.sdk.swc.hsas.business.extpoint.calperson.IAddCalPersonExtService;

/**
 * 添加计算人员扩展服务
 *
 */
public class AddCalPersonExtService implements IAddCalPersonExtService {


}
