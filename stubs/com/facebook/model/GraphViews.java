// Not an SDK class: the stand-in's typed views over Graph JSON. A view of a GraphObject interface
// answers getXxx() with the JSON field xxx (getFirstName reads first_name).
package com.facebook.model;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GraphViews
{
    private GraphViews()
    {
    }

    public static <T extends GraphObject> T create(final JSONObject json, Class<T> type)
    {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
        {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args)
            {
                return read(json, proxy, method, args);
            }
        }));
    }

    private static Object read(JSONObject json, Object proxy, Method method, Object[] args)
    {
        String name = method.getName();
        if ( method.getDeclaringClass() == Object.class )
        {
            if ( name.equals("equals") )
            {
                return proxy == args[0];
            }
            return name.equals("hashCode") ? (Object) System.identityHashCode(proxy) : json.toString();
        }
        // Only getters without arguments are answered, and any other method throws
        // UnsupportedOperationException; the SDK's GraphObject proxies also handle setters and
        // direct property access, so code that writes to a graph object fails under this stub.
        if ( !name.startsWith("get") || name.length() == 3 || ( args != null && args.length > 0 ) )
        {
            throw new UnsupportedOperationException(name);
        }

        String field = name.substring(3).replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
        Object value = json.opt(field);
        Class<?> type = method.getReturnType();
        if ( value == null || value == JSONObject.NULL )
        {
            return null;
        }
        if ( GraphObjectList.class.isAssignableFrom(type) )
        {
            return ( value instanceof JSONArray ) ? new ViewList<GraphObject>((JSONArray) value, GraphObject.class) : null;
        }
        if ( GraphObject.class.isAssignableFrom(type) )
        {
            return ( value instanceof JSONObject ) ? create((JSONObject) value, type.asSubclass(GraphObject.class)) : null;
        }
        if ( type == String.class && !( value instanceof JSONObject || value instanceof JSONArray ) )
        {
            return value.toString();
        }
        return type.isInstance(value) ? value : null;
    }

    /** Elements that are no JSON objects are left out. */
    private static final class ViewList<T extends GraphObject> extends ArrayList<T> implements GraphObjectList<T>
    {
        private final JSONArray m_array;

        ViewList(JSONArray array, Class<T> type)
        {
            m_array = array;
            for ( int i = 0; i < array.length(); i++ )
            {
                JSONObject element = array.optJSONObject(i);
                if ( element != null )
                {
                    add(create(element, type));
                }
            }
        }

        @Override
        public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass)
        {
            return new ViewList<U>(m_array, graphObjectClass);
        }
    }
}
