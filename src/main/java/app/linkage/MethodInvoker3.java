package app.linkage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MethodInvoker3 {
    final Class<?> type;
    final Object target;
    final Map<String, List<Method>> methodsByName;
    final Utf8Constant owner;

    MethodInvoker3(Utf8Constant owner, Class type, Object target) {
        this.owner = owner;
        this.methodsByName = new HashMap<>();
        this.type = type;
        this.target = target;
        for (Method method : type.getDeclaredMethods()) {
            if (!methodsByName.containsKey(method.getName())) {
                methodsByName.put(method.getName(), Collections.singletonList(method));
            } else {
                if (methodsByName.get(method.getName()).size() == 1) {
                    methodsByName.put(method.getName(), new ArrayList<>(methodsByName.get(method.getName())));
                }
                methodsByName.get(method.getName()).add(method);
            }
        }
    }

    public Object invoke5(String str, Object... objArr) {
        try {
            Method findOverload = findOverload(str, objArr);
            return findOverload.invoke(this.target, objArr);
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
    }

    // Only the first method declared under the name is used
    private Method findOverload(String str, Object[] objArr) {
        return methodsByName.get(str).get(0);
    }
}
