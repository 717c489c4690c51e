/*
 * Holds what one parsed XML call needs in order to run: the target object, the reflected Method,
 * the argument values and whether a user transaction wraps the call, plus an id taken from the
 * call's generatedTime. The constructor sets every value once, and afterwards they are only read.
 */
package com.welvitor.runtime;

import java.lang.reflect.Method;

/**
 * 一次XML调用解析后的结果：业务对象、方法、参数及是否开启事务
 */
public class FunctionModel
{
  private long serviceId;
  private Object serviceObject;
  private Method funcMethod;
  private Object[] parameters;
  private Class[] parameterTypes;
  private boolean userTransaction;

  public FunctionModel(long generatedTime, Object serviceObject, Method funcMethod, Object[] parameters,
                       Class[] parameterTypes, boolean userTransaction)
  {
    this.serviceId = generatedTime;
    this.serviceObject = serviceObject;
    this.funcMethod = funcMethod;
    // Kept and handed out by reference, not copied, so changes made through getParameters show
    // here.
    this.parameters = parameters;
    this.parameterTypes = parameterTypes;
    this.userTransaction = userTransaction;
  }

  /** The call's generatedTime in milliseconds, 0 when the call has none. */
  public long getServiceId() {
    return serviceId;
  }

  public Object getServiceObject() {
    return serviceObject;
  }

  public Method getFuncMethod() {
    return funcMethod;
  }

  public Object[] getParameters() {
    return parameters;
  }

  public boolean isUserTransaction() {
    return userTransaction;
  }
}
