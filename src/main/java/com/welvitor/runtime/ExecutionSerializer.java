/*
 * Rebuilds a method call from XML and writes Java objects back out as XML. The service class named
 * on the root element is loaded through a FileClassLoader, a public method is chosen by name and
 * argument count, and each Param child is converted into an object of the matching parameter type;
 * the instance, method and arguments go into a FunctionModel. packageObject goes the other way,
 * tagging each value with a one-letter type code and recursing into arrays and getter-backed
 * fields. The static singleton and the static class loader are shared by all callers, and the
 * loader is first built when singleton() runs the constructor.
 */
package com.welvitor.runtime;

import com.zterc.uos.UOSException;
import com.zterc.uos.exception.SystemException;
import com.zterc.uos.util.DateUtilities;
import com.zterc.uos.util.xml.XMLDocException;
import com.zterc.uos.util.xml.XMLDom4jUtils;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class ExecutionSerializer {


    private static final Logger _logger =
        Logger.getLogger(ExecutionSerializer.class);

    private static ExecutionSerializer executionSerializer = null;
    /**
     * Shared loader used when hot deploy is off; it is built by the constructor and replaced by
     * findDestClass after a failed lookup, so every caller sees the replacement.
     */
    private static FileClassLoader fileClassLoader = null;

    private ExecutionSerializer() {

        // The constructor runs only from singleton(), so the static loader exists before any
        // instance method can reach it.
        fileClassLoader = newFileClassLoader();
    }

    /**
     * 按当前的业务类classes路径和zip路径新建类加载器
     */
    private static FileClassLoader newFileClassLoader() {
        // The thread context class loader is the parent, so under normal parent-first delegation
        // only classes the parent cannot supply are read from the business class path or from the
        // archives in the zip path.
        FileClassLoader loader =
                new FileClassLoader(Thread.currentThread().getContextClassLoader(), ExecutionDelegate.singleton().getBuizClass_Path());
        loader.setZipPath(ExecutionDelegate.singleton().getBuizzipPath());
        return loader;
    }

    /**
     * Lazy creation under the class lock, so concurrent first calls get the same instance and the
     * loader is built once.
     */
    public static synchronized ExecutionSerializer singleton() {
        if (executionSerializer == null) {
            executionSerializer = new ExecutionSerializer();
        }
        return executionSerializer;
    }

    /**
     * 将一个document变成相应的function
     */
    public FunctionModel getFunctionFromXml(InputStream is, String encoding)
        throws UOSException {
        // Parses the stream with the given encoding and hands the document to the Document
        // overload; the String overload below does the same.
        org.dom4j.Document document = XMLDom4jUtils.fromXML(is, encoding);
        return getFunctionFromXml(document);
    }

    public FunctionModel getFunctionFromXml(String xmlString, String encoding)
        throws UOSException {
        org.dom4j.Document document =
            XMLDom4jUtils.fromXML(xmlString, encoding);
        return getFunctionFromXml(document);
    }


    public FunctionModel getFunctionFromXml(org.dom4j.Document document)
        throws UOSException {
        // The root element carries the target class (serviceName), the method name (name), an
        // optional userTransaction flag and an optional generatedTime.
        org.dom4j.Element root = document.getRootElement();
        String serviceName =
            XMLDom4jUtils.getAttribute(root, "serviceName", false);
        String funcName = XMLDom4jUtils.getAttribute(root, "name", false);
        boolean userTransaction = false;
        String userTransactionStr =
            XMLDom4jUtils.getAttribute(root, "userTransaction", true);
        // Only the text "true", in any case, turns the flag on; a missing or different value
        // leaves it false.
        if ((userTransactionStr != null) &&
            (userTransactionStr.equalsIgnoreCase("true"))) {
            userTransaction = true;
        }
        long generatedTime = 0;
        Date generatedDate = null;
        // A generatedTime that cannot be read is ignored, so generatedTime stays 0, the same as
        // when the attribute is absent.
        try {
            generatedDate =
                    XMLDom4jUtils.getAttributeAsDate(root, "generatedTime",
                                                     false);
        } catch (XMLDocException ex1) {
        }
        if (generatedDate != null) {
            generatedTime = generatedDate.getTime();
        }

        // Param elements are matched to method parameters by position, and their count is the only
        // thing used to pick among overloads.
        List paramElements = XMLDom4jUtils.children(root, "Param");
        //检查一下有几个参数
        int paramCount = paramElements.size();
        Class clazz = null;
        try {
            _logger.debug("class finding:" + serviceName);
            // With hot deploy on, each call creates a new loader, which defines the class again
            // from the current files; otherwise the shared loader returns the class it already
            // defined.
            if (ExecutionDelegate.singleton().getHotDeploy_Flag()) {
                clazz = Class.forName(serviceName, true, newFileClassLoader());
            } else {

                clazz = Class.forName(serviceName, true, fileClassLoader);

            }
            _logger.debug("class found:" + serviceName);
        } catch (ClassNotFoundException ex) {
            _logger.debug("class found failed!");
            throw new SystemException(ex);
        }

        Method method = null;
        // getMethods covers public methods, including inherited ones, and the first one with the
        // same name and parameter count wins; if two overloads have equal counts, the one chosen
        // depends on the order getMethods returns, which the JDK does not specify.
        Method methods[] = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(funcName) &&
                methods[i].getParameterTypes().length == paramCount) {
                method = methods[i];
                break;
            }
        }
        if (method == null) {
            throw new SystemException(new NoSuchMethodException(funcName));
        }

        Object[] paramValues = new Object[paramCount];
        // The declared parameter types, not the XML type attributes, decide how each argument is
        // converted.
        Class[] paramTypes = method.getParameterTypes();
        //含有参数列表
        for (int i = 0; i < paramCount; i++) {
            org.dom4j.Element element =
                (org.dom4j.Element)paramElements.get(i);
            // A Param without a type attribute gives a null argument, because getObjectFromElement
            // returns null for a null type.
            String type = XMLDom4jUtils.getAttribute(element, "type", true);
            paramValues[i] = getObjectFromElement(element, type, paramTypes[i]);
        }
        try {
            // A new service instance is created for every parsed document through its no-argument
            // constructor; access or instantiation failures are wrapped in SystemException.
            return new FunctionModel(generatedTime, clazz.newInstance(),
                                     method, paramValues, paramTypes,
                                     userTransaction);
        } catch (IllegalAccessException ex1) {
            throw new SystemException(ex1);
        } catch (InstantiationException ex2) {
            throw new SystemException(ex2);
        }
    }

    /**
     * 得到某元素值的对象描述
     * @param element org.dom4j.Element
     * @param type String
     * @param paramClazz Class
     */
    public Object getObjectFromElement(org.dom4j.Element element, String type,
                                       Class paramClazz) throws
        UOSException {
        //判断输入参数不能为null
        if (type == null)
            return null;
        //如果是空对象
        if (type.equalsIgnoreCase("n"))
            return null;
        //得到paramClazz的类型
        String objectType = paramClazz != null ? getObjectType(paramClazz) : type;
        // When a class is supplied, its type code overrides the element's type attribute. For
        // example, type "s" with an int parameter gives objectType "i", and the text is parsed as
        // an Integer. With no class, the attribute is used as is.
        if (objectType.equals("b")) { //boolean
            // The Boolean string constructor yields true only for "true" in any case; any other
            // text, including empty, yields false.
            return new Boolean(XMLDom4jUtils.getContent(element, false));
        }
        if (objectType.equals("i")) { //int
            try {
                String content = XMLDom4jUtils.getContent(element, false);
                // The text "true" maps to 1 so that boolean-like content fits numeric parameters.
                // Other text is parsed as a decimal number, and a failure such as "abc" is
                // rethrown as SystemException carrying only the message.
                if(content.equalsIgnoreCase("true"))
                	return new Integer(1);
                return new Integer(content);
            } catch (Exception ex) {
                _logger.debug("error:[" + element.getQName() + "] " +
                              ex.getMessage());
                throw new SystemException(ex.getMessage());

            }
        }
        if (objectType.equals("l")) { //long
            try {
                String content = XMLDom4jUtils.getContent(element, false);
                if(content.equalsIgnoreCase("true"))
                	return new Long(1);
                return new Long(content);
            } catch (Exception ex) {
                _logger.debug("error:[" + element.getQName() + "] " +
                              ex.getMessage());
                throw new SystemException(ex.getMessage());
            }

        }
        if (objectType.equals("f")) { //float
            return new Float(XMLDom4jUtils.getContent(element, false));
        }
        // "u" is produced only by getObjectType(Class) for double and Double, so this branch is
        // reached through a declared parameter type.
        if (objectType.equals("u")) { //double
            return new Double(XMLDom4jUtils.getContent(element, false));
        }
        if (objectType.equalsIgnoreCase("s")) { //String
            return XMLDom4jUtils.getContent(element, false);
        }
        //Date
        if (type.equalsIgnoreCase("d") || objectType.equals("d")) {
            // Entered when either the attribute or the declared class says date. The parsed
            // java.util.Date is rewrapped only when the parameter class is exactly one of the
            // three java.sql types, keeping its millisecond value.
            Date date = XMLDom4jUtils.getContentAsDate(element, false);
            //参数声明为SQL日期类型时转换成该类型
            if (paramClazz == java.sql.Date.class)
                return new java.sql.Date(date.getTime());
            if (paramClazz == java.sql.Time.class)
                return new java.sql.Time(date.getTime());
            if (paramClazz == java.sql.Timestamp.class)
                return new java.sql.Timestamp(date.getTime());
            return date;
        }

        //如果是数组，此时type不一定是a
        if (type.equalsIgnoreCase("a") || objectType.equals("a")) {
            // One array slot per child element. The component type comes from the declared array
            // class, and Object is used when no class is given or the class is not an array, e.g.
            // "a" entries nested in a HashMap.
            List nodes = element.elements();
            //参数未声明为数组时（如HashMap中的数组），元素按各自的type还原
            Class componentClazz = paramClazz != null ? paramClazz.getComponentType() : null;
            Object objects =
                Array.newInstance(componentClazz != null ? componentClazz : Object.class,
                                  nodes.size());
            for (int i = 0; i < nodes.size(); i++) {
                org.dom4j.Element child = (org.dom4j.Element)nodes.get(i);
                String tagName = child.getQName().getName();
                // Child tags are a type letter followed by a name, e.g. "sItem" gives type "s" and
                // key "Item"; children named otherwise are skipped, and their slot keeps its
                // default value.
                String childType = tagName.substring(0, 1);
                String key = tagName.substring(1);
                if (key.equals("Item")) { //只有当存储为Item的时候才能这么遍历
                    Array.set(objects, i,
                              getObjectFromElement(child, childType, componentClazz));
                }
            }
            return objects;
        }
//此时的objectType不可能为a

        //type既不是a也不是o而objectType为o时，直接取元素内容，为空时返回NULL指针
        if (!type.equalsIgnoreCase("a") && !type.equalsIgnoreCase("o") &&
            objectType.equals("o")) {
            // Reached only when a class was given whose code is "o" (for example Object or a bean
            // type) while the attribute names a simple type. The raw text is returned, or a parsed
            // Date when the attribute is "d".
            String value = XMLDom4jUtils.getContent(element, false);
            if (value != null) {
                if(type.equalsIgnoreCase("d"))
                	return XMLDom4jUtils.getContentAsDate(element, false);
                else
                	return value;
            }
            return null;

        }

        //此时的type一般均为o，或者objectType为o
        if (type.equalsIgnoreCase("o") || objectType.equals("o")) {
            //构造函数
            Object instance = null;
            // A null class arrives here only for values nested in a HashMap (see the null passed
            // below), so untyped nested objects become HashMaps.
            if (paramClazz == null) { //HashMap中的对象没有声明类型，还原为HashMap
                paramClazz = HashMap.class;
            }
            try {
                // The target class must have an accessible no-argument constructor; otherwise the
                // reflective exception is wrapped in SystemException.
                instance = paramClazz.newInstance(); //这个是主要的类，需要处理
            } catch (IllegalAccessException ex) {
                throw new SystemException(ex);
            } catch (InstantiationException ex) {
                throw new SystemException(ex);
            }

            List nodes = element.elements();
            for (int i = 0; i < nodes.size(); i++) {
                org.dom4j.Element child = (org.dom4j.Element)nodes.get(i);
                // Each child tag is split into a type letter and a property key. For example,
                // "iAge" gives type "i" and key "Age", which matches a setter named setAge,
                // compared without regard to case.
                String tagName = child.getQName().getName();
                String childType = tagName.substring(0, 1);
                String key = tagName.substring(1);
                _logger.debug("processing the field:" + key);
                Method method = null;
                // Only methods declared on the class itself and on its direct superclass are
                // searched, so a setter declared further up the hierarchy is not found.
                Method[] methods = paramClazz.getDeclaredMethods();
                Method[] superMethods = paramClazz.getSuperclass().getDeclaredMethods();

                //检查子类中是否有这个方法
                for (int j = 0; j < methods.length; j++) {
                    if (methods[j].getName().equalsIgnoreCase("set" + key)) {
                        method = methods[j];
                        break;
                    }
                }
                //检查父类中是否有这个方法
                if (method == null && superMethods != null) {
                    _logger.debug(" revoking super class");
                    for (int j = 0; j < superMethods.length; j++) {
                        if (superMethods[j].getName().equalsIgnoreCase("set" + key)) {
                            method = superMethods[j];
                            break;
                        }
                    }
                }


                // With no setter, a HashMap instance stores the key with a value built from the
                // child's own type letter; any other class fails with NoSuchMethodException.
                if (method == null) {
                    if (instance instanceof HashMap) {
                        //HashMap类
                        _logger.info("处理HashMap!");
                        Object value = getObjectFromElement(child, childType, null);
                        ((HashMap)instance).put(key, value);
                    } else {
                        throw new SystemException(new NoSuchMethodException("set" +
                                                  key));

                    }
                } else {
                    Object[] paramObjects = new Object[1];
                    // The setter's first parameter type drives the conversion of the child, the
                    // same way method parameter types do at the top level.
                    Class childClazz = method.getParameterTypes()[0];
                    //将子节点中的内容还原
                    paramObjects[0] =
                            getObjectFromElement(child, childType, childClazz);
                    // A null value, from type "n" or a missing type, leaves the property at
                    // whatever the constructor set, instead of calling the setter with null.
                    if (paramObjects[0] != null) {
                        try {
                            _logger.debug("Method Name:" + method.getName());
                            method.invoke(instance, paramObjects);
                        } catch (IllegalAccessException ex1) {
                            throw new SystemException(ex1);
                        } catch (InvocationTargetException ex2) {
                            throw new SystemException(ex2);
                        }
                    } else {
                        _logger.debug("Method Name:" + method.getName() +
                                      " donot invoke, value is null");
                    }
                }
            }
            return instance;
        } else {
            // Reached when no branch matched, e.g. no class was given and the attribute is a
            // letter outside the known codes.
            throw new SystemException("type '" + type +
                                      "' can't be recognized");
        }
    }

    /**
     * 将一个object以standard xml的形式表达出来
     * @param value Object
     * @throws UOSException
     * @return String
     */
    public String packageObject(Object value) throws UOSException {
        // The root element is always named "Output", and its type attribute holds the value's
        // code, so a null value gives an empty element with type "n". The result is serialized as
        // GBK.
        Document document = XMLDom4jUtils.createDocument();
        Element root = document.addElement("Output");
        String type = getObjectType(value);
        root.addAttribute("type", type);
        packageObject(root, value, type);
        return XMLDom4jUtils.toXML(document, "GBK");

    }

    /**
     * 根据类判定类型
     * @param clazz Class
     */
    public String getObjectType(Class clazz) {
        // Primitive classes report names such as "int" or "double", which is why each numeric
        // check accepts both the primitive name and the wrapper name.
        String clazzName = clazz.getName();
        if (clazz.isArray()) { //数组类型，不确定是哪一种数组
            return "a";
        } else if (clazzName.equals("java.lang.String")) { //字符串
            return "s";
        } else if (clazzName.equals("int") ||
                   clazzName.equals("java.lang.Integer")) { //整型
            return "i";
        } else if (clazzName.equals("float") ||
                   clazzName.equals("java.lang.Float")) { //浮点型
            return "f";
        } else if (clazzName.equals("double") ||
                   clazzName.equals("java.lang.Double")) { //浮点型
            // Here double maps to "u", while getObjectType(Object) reports a Double value as "f";
            // reading back into a double parameter still works, because the declared class wins.
            return "u";
        } else if (clazzName.equals("boolean") ||
                   clazzName.equals("java.lang.Boolean")) { //布尔型
            return "b";
        } else if (clazzName.equals("long") ||
                   clazzName.equals("java.lang.Long")) { //长整型
            return "l";
        } else if (clazzName.equals("java.util.Date") ||
                   clazzName.equals("java.sql.Date") ||
                   clazzName.equals("java.sql.Time") ||
                   clazzName.equals("java.sql.Timestamp")) { //日期型
            return "d";
        } else { //除此之外的认为是对象
            return "o";
        }


    }

    /**
     * 根据对象，判定类型
     * @param obj Object
     * @return String i表示整数,f表示浮点数,l表示长整数,b表示布尔类型,s表示字符串,a表示数组,d表示日期,o表示一般对象,n表示空
     */

    public String getObjectType(Object obj) {
        if (obj == null) {
            return "n";
        }
        // Instance checks run in order. For example, a BigDecimal is written as "f", a
        // java.sql.Timestamp matches the java.util.Date check and is written as "d", and any
        // array, including a primitive array, is written as "a".
        if (obj instanceof Integer || obj instanceof BigInteger) {
            return "i";
        }
        if (obj instanceof Float || obj instanceof Double ||
            obj instanceof BigDecimal) {
            return "f";
        } else if (obj instanceof Long) {
            return "l";
        } else if (obj instanceof Boolean) {
            return "b";
        } else if (obj instanceof java.util.Date) {
            return "d";
        } else if (obj instanceof String) {
            return "s";
        } else if (obj.getClass().isArray()) {
            return "a";
        } else {
            return "o";
        }
    }

    /**
     * 封装这个对象的内容
     * @param element Element
     * @param value Object
     * @param type String
     * @throws UOSException
     */
    private void packageObject(Element element, Object value, String type) throws
        UOSException {
        // A null value adds no text; its element name already starts with "n", which the reader
        // turns back into null.
        if (type.equalsIgnoreCase("n")) {
            return;
        }
        if (type.equalsIgnoreCase("b") || //布尔型
            type.equalsIgnoreCase("i") || //整型
            type.equalsIgnoreCase("l") || //长整型
            type.equalsIgnoreCase("f") || //浮点
            type.equalsIgnoreCase("s")) {
            // Scalars are written with toString, so for example Long 42 becomes the text "42"
            // under a tag starting with "l".
            String strValue = value.toString();
            element.setText(strValue);
            return;
        }
        //日期型
        if (type.equalsIgnoreCase("d")) {
            // Dates are written through the shared DateUtilities formatter.
            String strValue =
                DateUtilities.getInstance().format((java.util.Date)value);
            element.setText(strValue);
            return;
        }
        //数组类型
        else if (type.equalsIgnoreCase("a")) {
            // Array.get boxes primitive elements, so an int[] of {3, 4} becomes two "iItem"
            // children with the texts "3" and "4".
            for (int i = 0; i < Array.getLength(value); i++) { //数组类型，可以是基本类型的数组
                Object childObject = Array.get(value, i);
                String childType = getObjectType(childObject);
                org.dom4j.Element childElement = XMLDom4jUtils.appendChild(element,
                        childType + "Item");
                packageObject(childElement, childObject, childType);
            }
            return;
        } else if (type.equalsIgnoreCase("o")) {
            Class clazz = value.getClass();
            // Only fields of the class and its direct superclass are considered, and a field is
            // written only when a no-argument getter named get plus its capitalized name exists.
            // For example, field "count" needs getCount(); fields without one are skipped silently
            // through the empty catch.
            Field[] fieldList = clazz.getDeclaredFields();
            Field[] fieldSuperList = clazz.getSuperclass().getDeclaredFields();//父类属性
            for (int i = 0; i < fieldList.length; i++) {
                Field field = fieldList[i];
                String fieldName = field.getName();
                String funcName = "get" +
                        Character.toUpperCase(fieldName.charAt(0)) +
                        fieldName.substring(1);
                Method method = null;
                try {
                    method = clazz.getDeclaredMethod(funcName);
                    Object fieldValue = null;
                    try {
                        fieldValue = method.invoke(value, null);
                    } catch (IllegalAccessException ex) {
                        throw new SystemException(ex);
                    } catch (InvocationTargetException ex) {
                        throw new SystemException(ex);
                    }
                    String fieldType = getObjectType(fieldValue);
                    Element fieldElement =
                        XMLDom4jUtils.appendChild(element, fieldType + fieldName);
                    packageObject(fieldElement, fieldValue, fieldType);
                } catch (NoSuchMethodException ex1) {

                }


            }
            //下面处理父类属性，父类的getter为继承来的公共方法
            for (int i = 0; i < fieldSuperList.length; i++) {
                Field field = fieldSuperList[i];
                String fieldName = field.getName();
                String funcName = "get" +
                        Character.toUpperCase(fieldName.charAt(0)) +
                        fieldName.substring(1);
                Method method = null;
                try {
                    // Superclass getters are looked up with getMethod, which finds inherited
                    // public methods through the subclass.
                    method = clazz.getMethod(funcName);
                    Object fieldValue = null;
                    try {
                        fieldValue = method.invoke(value, null);
                    } catch (IllegalAccessException ex) {
                        throw new SystemException(ex);
                    } catch (InvocationTargetException ex) {
                        throw new SystemException(ex);
                    }
                    String fieldType = getObjectType(fieldValue);
                    Element fieldElement =
                        XMLDom4jUtils.appendChild(element, fieldType + fieldName);
                    packageObject(fieldElement, fieldValue, fieldType);
                } catch (NoSuchMethodException ex1) {

                }


            }
            return;
        }
    }

    /**
     * Prints this class's name and the names of the interfaces it implements to standard output.
     */
    public static void main(String[] args) {
        Class clazz = ExecutionSerializer.class;
        System.out.println(clazz.getName());
        Class[] array = clazz.getInterfaces();
        for(int i = 0;i < array.length;i++)
        	System.out.println(array[i].getName());
    }

    /**
     * Resolves a class by name with the same hot-deploy rule as getFunctionFromXml, and also
     * retries a miss with the shared loader.
     */
    public Class findDestClass(String clazzName) throws SystemException {
        Class clazz = null;
        try {
            if (ExecutionDelegate.singleton().getHotDeploy_Flag()) {
                clazz = Class.forName(clazzName, true, newFileClassLoader());
            } else {
                try {
                    clazz = Class.forName(clazzName, true, fileClassLoader);
                } catch (ClassNotFoundException ex1) {
                    //重建类加载器后重试
                    fileClassLoader = newFileClassLoader();
                    clazz = Class.forName(clazzName, true, fileClassLoader);
                }
            }
            _logger.debug("class found:" + clazzName);
            return clazz;
        } catch (ClassNotFoundException ex) {
            _logger.debug("class found failed!");
            throw new SystemException(ex);
        }
    }


}
