/*
 * Builds a lookup table for each MessageType's bound class that lists its annotated fields by
 * their declared order, giving each slot a property kind, a setter and a getter. checkOrder first
 * validates the orders and counts the slots, then clazzAnalysis uses reflection to fill each slot.
 * Any invalid class aborts building the whole map with a MessagePropertyDescriptionException.
 */
package ant.liaison;

import ant.liaison.exception.MessagePropertyDescriptionException;
import ant.liaison.message.IMessage;
import ant.utils.IntrospectorUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MessagePropertiesOrder {
	private int size = 0;
	private ArrayList<MessageProperty> plist;
	private ArrayList<Method> slist;
	private ArrayList<Method> glist;
	private Class<? extends IMessage> clazz;
	
	/**
	 * The lists are pre-filled with null so that set can place entries by order in any sequence;
	 * order must be below size or ArrayList.set throws.
	 */
	public MessagePropertiesOrder(Class<? extends IMessage> clazz,int size){
		this.clazz = clazz;
		this.size = size;
		plist = new ArrayList<>();
		slist = new ArrayList<>();
		glist = new ArrayList<>();
		for(int i=0;i<size;i++){
			plist.add(null);
			slist.add(null);
			glist.add(null);
		}
	}
	
	public void set(int order,MessageProperty prop,Method setMethod,Method getMethod){
		plist.set(order, prop);
		slist.set(order, setMethod);
		glist.set(order, getMethod);
	}
	
	public MessageProperty getBitProperty(int index){
		return plist.get(index);
	}
	
	public Method getSetMethod(int index){
		return slist.get(index);
	}
	
	public Method getGetMethod(int index){
		return glist.get(index);
	}
	
	public Class<? extends IMessage> getClazz(){
		return clazz;
	}
	
	public int size(){
		return size;
	}
	
	public static Map<Class<? extends IMessage>,MessagePropertiesOrder> getMessagePropertiesOrderMap(MessagePropertyCodecComponent comp) throws MessagePropertyDescriptionException{
		Map<Class<? extends IMessage>,MessagePropertiesOrder> mmap = new HashMap<>();
		for(MessageType type: MessageType.values()){
			Class<? extends IMessage> clazz = type.getBindClazz();
			// The slot count comes from validation, so every order used in clazzAnalysis is
			// already known to fall within 0 to size-1.
			int size = checkOrder(clazz);
			MessagePropertiesOrder po = new MessagePropertiesOrder(clazz,size);
			mmap.put(clazz, po);
			clazzAnalysis(clazz,po);
		}
		return mmap;
	}
	
	private static int checkOrder(Class<? extends IMessage> clazz) throws MessagePropertyDescriptionException{
		Annotation ann;
		int cnt = 0;
		Set<Integer> set = new HashSet<>();
		// Only fields declared on the class itself are scanned, so inherited annotated fields are
		// neither counted nor bound.
		for(Field field: clazz.getDeclaredFields()){
			for(Annotation annotation: field.getAnnotations()){
				ann = annotation;
				if(ann.annotationType().equals(MessagePropertyDesc.class)){
					MessagePropertyDesc info = (MessagePropertyDesc)ann;
					int order = info.order();
					// A negative order is rejected here as well, under the same Duplicate message.
					if(set.contains(order)|| order < 0){
						throw new MessagePropertyDescriptionException("Duplicate order:"+clazz.getName());
					}
					set.add(order);
					cnt++;
				}
			}
		}
		// The cnt distinct orders must be exactly 0 to cnt-1; orders {0,2} give cnt 2, 1 is
		// missing, and the class is rejected.
		for(int i=0;i<cnt;i++){
			if(!set.contains(i)){
				throw new MessagePropertyDescriptionException("Invaild order:"+clazz.getName());
			}
		}
		return cnt;
	}
	
	private static void clazzAnalysis(Class<? extends IMessage> clazz,MessagePropertiesOrder po) throws MessagePropertyDescriptionException{
		Annotation ann;
		for(Field field: clazz.getDeclaredFields()){
			for(Annotation annotation: field.getAnnotations()){
				ann = annotation;
				if(ann.annotationType().equals(MessagePropertyDesc.class)){
					MessagePropertyDesc info = (MessagePropertyDesc)ann;
					Method getMethod = IntrospectorUtils.findGetMethod(clazz, field);
					Method setMethod = IntrospectorUtils.findSetMethod(clazz, field);
					MessageProperty prop = info.bind();
					// Each annotated field needs both a getter and a setter found by
					// IntrospectorUtils, plus a bound property; otherwise the field and the lookup
					// results are reported.
					if(getMethod == null || setMethod == null || prop == null){
						throw new MessagePropertyDescriptionException("Invaild Message Property:"+clazz.getName()+" field: "+field+" not found ("+getMethod+","+setMethod+","+prop+")");
					}
					int order = info.order();
					po.set(order, prop, setMethod, getMethod);
				}
			}
		}
	}
}
