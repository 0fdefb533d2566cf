/*
 * Base for user records that gather a user's names, email, activity flag and a combined set of
 * role, view and group names for one domain. exists() is the loading step: it builds an
 * ImdbUserInfo for the stored login and domain, copies the validity, activity flag and group, then
 * adds the group, views and roles with their "G_", "V_" and "R_" prefixes. Subclasses supply
 * load() and the conversion to IARoleBasedUser. setLogin must run before exists(), which returns
 * false while no login is set.
 */
package com.ralberel.inquira.security;

import com.ralberel.inquira.utilities.DBUtils;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each user info object will include the information for a user, roles, views, and groups.
 */
public abstract class UserInfo
{
    private static Log m_log = LogFactory.getLog(UserInfo.class); // General
    // logging

    private String m_domain;
    /**
     * Prefixed names of roles (R_), views (V_) and groups (G_), kept in a set so duplicates
     * collapse.
     */
    protected Set<String> m_rolesAndViews;
    /**
     * Unprefixed view names, filled alongside the prefixed ones in addView.
     */
    protected Set<String> m_views;
    private String m_login = null;
    private String m_firstName = null;
    private String m_lastName = null;
    private String m_fullName = null;
    private String m_email = null;
    private String m_userGroupId = null;
    private boolean m_valid;
    private long m_timestamp;
    private boolean m_active;
    
    // the IMDB user record
    protected ImdbUserInfo m_user;

    public UserInfo(String domain, long timestamp)
    {
        this.m_domain = domain;
        this.m_timestamp = timestamp;
        m_rolesAndViews = new HashSet<String>();
        m_views = new HashSet<String>();
    }

    public String getDomain()
    {
        return m_domain;
    }

    public long getTimestamp()
    {
        return m_timestamp;
    }

    public String getLogin()
    {
        return m_login;
    }

    /**
     * Stores the login lower-cased, so "JDoe" becomes "jdoe", and that is the value later passed
     * to ImdbUserInfo; null is kept as null.
     */
    public void setLogin(String login)
    {
        if (login != null)
        {
            m_login = login.toLowerCase();
        }
        else
        {
            m_login = login;
        }
    }

    public String getFirstName()
    {
        return m_firstName;
    }

    public void setFirstName(String firstName)
    {
        m_firstName = firstName;
    }

    public String getLastName()
    {
        return m_lastName;
    }

    public void setLastName(String lastName)
    {
        m_lastName = lastName;
    }

    public String getFullName()
    {
        return m_fullName;
    }

    public void setFullName(String fullName)
    {
        m_fullName = fullName;
    }

    public String getEmail()
    {
        return m_email;
    }

    /**
     * Lower-cases the email the same way; null stays null.
     */
    public void setEmail(String email)
    {
        if (email != null)
        {
            m_email = email.toLowerCase();
        }
        else
        {
            m_email = email;
        }
    }

    public String getUserGroupId() {
      return m_userGroupId;
    }

    public void setUserGroupId(String userGroupId) {
      this.m_userGroupId = userGroupId;
    }

    public boolean isValid()
    {
        return m_valid;
    }

    public boolean isActive()
    {
      return m_active;
    }
    
    public abstract boolean load();

    public abstract IARoleBasedUser asRoleBasedUser();
    
    /**
     * Null or empty roles are ignored; a name not starting with "R_" gets the prefix, so "admin"
     * becomes "R_admin" while "R_admin" stays as it is.
     */
    protected void addRole(String role)
    {
        if ((role == null) || role.equals(""))
        {
            return;
        }
        if (role.indexOf("R_") != 0)
        {
            role = "R_" + role;
        }
        m_rolesAndViews.add(role);
    }

    /**
     * The raw name goes into m_views before the "V_" prefix is added for m_rolesAndViews, e.g.
     * "sales" is stored as "sales" and as "V_sales".
     */
    protected void addView(String view)
    {
        if ((view == null) || view.equals(""))
        {
            return;
        }
        m_views.add(view);
        if (view.indexOf("V_") != 0)
        {
            view = "V_" + view;
        }
        m_rolesAndViews.add(view);
    }

    /**
     * Same rule with "G_"; a null group id from the record is skipped.
     */
    protected void addGroup(String group)
    {
        if ((group == null) || group.equals(""))
        {
            return;
        }
        if (group.indexOf("G_") != 0)
        {
            group = "G_" + group;
        }
        m_rolesAndViews.add(group);
    }

    /**
     * Returns false without a query when the login is null or empty. Each call clears the roles
     * and views, builds a fresh record and adds its group, views and roles again.
     */
    public boolean exists()
    {
        // Clearing first means each call reflects only the current database state, not a merge
        // with earlier calls.
        m_rolesAndViews.clear();
        m_views.clear();
        if ((m_login == null) || m_login.equals(""))
        {
            m_log.debug("No login set for user, it cannot possibly exist.");
            return false;
        }

        Connection connection = DBUtils.getIMConnection();
        m_user = new ImdbUserInfo(m_login, m_domain);
        m_valid = m_user.exists();
        // Reset so that a missing user reports inactive.
        m_active = false;
        if (m_valid)
        {
            m_log.debug("User is valid, loading views and roles...");
            m_active = m_user.isActive();
            m_userGroupId = m_user.getUserGroupId();
            
            m_log.debug("Adding existing group: " + m_userGroupId);
            // The group id is the tag reference key from the user query, so it becomes e.g. "G_"
            // plus that key.
            addGroup(m_userGroupId);

            List views = m_user.getViews();
            if (views != null)
            {
                Iterator it = views.iterator();
                while (it.hasNext())
                {
                    String view = (String) it.next();
                    m_log.debug("Adding existing view: " + view);
                    this.addView(view);
                }
            }

            List roles = m_user.getRoles();
            if (roles != null)
            {
                Iterator it = roles.iterator();
                while (it.hasNext())
                {
                    String role = (String) it.next();
                    m_log.debug("Adding existing role: " + role);
                    this.addRole(role);
                }
            }
        }
        DBUtils.close(connection);
        return m_valid;
    }

}
