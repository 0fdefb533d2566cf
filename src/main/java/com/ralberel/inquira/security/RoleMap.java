/*
 * Wraps a map handed in by the caller and, at construction, writes one debug line per entry
 * showing each key and value with its runtime class name.
 */
package com.ralberel.inquira.security;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds a role mapping and logs its entries when debug logging is enabled.
 */
public class RoleMap
{
    private static Log m_log = LogFactory.getLog(RoleMap.class); // General logging
    /**
     * Stored as given, not copied.
     */
    Map m_roleMap;

    public RoleMap(Map roleMap)
    {
        m_roleMap = roleMap;
        debugRoleMap();
    }

    private void debugRoleMap()
    {
        if (m_log.isDebugEnabled())
        {
            Iterator it = m_roleMap.keySet().iterator();
            while(it.hasNext())
            {
                Object key = it.next();
                Object o = m_roleMap.get(key);
                // A null key or value prints "<unknown>" as its class, e.g. Key: admin
                // (java.lang.String) Value: null (<unknown>).
                m_log.debug("Key: "+key + " ("+( (key!=null) ? key.getClass().getName() : "<unknown>") + ") Value: " + o + " ("+ ( (o!=null) ? o.getClass().getName() : "<unknown>")+ ") ");
            }
        }
    }
}
