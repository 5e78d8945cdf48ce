// Stand-in for Google Play services' InstanceID (not served here): a token per sender id and
// scope, made on this device and kept in its preferences until the token is refreshed.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID
{
    static final String PREFERENCES = "instance_id_tokens";

    private final SharedPreferences m_tokens;

    private InstanceID(Context context)
    {
        m_tokens = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context)
    {
        return new InstanceID(context.getApplicationContext());
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras)
    {
        String key = authorizedEntity + "/" + scope;
        String token = m_tokens.getString(key, null);
        if (token == null)
        {
            token = UUID.randomUUID().toString().replace("-", "");
            m_tokens.edit().putString(key, token).commit();
        }
        return token;
    }
}
