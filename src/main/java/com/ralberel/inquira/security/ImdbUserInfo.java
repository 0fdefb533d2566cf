/*
 * Looks up one user record for a login within a site reference key and exposes its fields through
 * getters that each trigger a lazy load. loadUserInfo runs the user query once and fills the
 * shared fields, including the site and user record ids that getRoles and getViews later bind into
 * their own queries, so both of those call exists() first to be sure the load has happened. Each
 * query takes a connection through getConnection and closes the result set, statement and
 * connection in its finally block when the connection is marked as owned. Database errors are
 * logged at debug level and never rethrown.
 */
package com.ralberel.inquira.security;

import com.ralberel.inquira.utilities.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImdbUserInfo
{
    /**
     * Shared by every instance and set lazily in init, so the logger's name comes from the class
     * of the first instance created.
     */
    static Log m_log;
    /**
     * Binds the site reference key, then the login; the (+) is an Oracle outer join, so a user
     * with no reporting group still returns a row with a null tag key. Column order matters
     * because loadUserInfo reads columns 1 to 10 by position.
     */
    private final String SQL_USER_INFO = " SELECT ui.FIRSTNAME, ui.LASTNAME, ui.LOGIN, ui.PASSWORD,               ui.EMAIL, ui.ALIAS, ui.ACTIVE, s.recordid, ui.RECORDID, t.REFERENCEKEY  FROM USERINFORMATION ui, SITE s, siteresource sr, tag t          WHERE ui.OWNERSITEID = s.RECORDID                                AND t.RECORDID(+)    = ui.REPORTINGUSERGROUPID                   AND s.RECORDID       = sr.SITEID                                 AND s.REFERENCEKEY   = ?                                         AND ui.LOGIN         = ?                                        ";

    /**
     * Binds the site record id read by loadUserInfo, then the login, and returns one role
     * reference key per row.
     */
    private final String SQL_USER_ROLES = "SELECT sr.REFERENCEKEY   FROM SECURITYROLE sr, USERINFORMATION ui, USERROLE ur   WHERE ui.RECORDID=ur.USERID AND sr.RECORDID = ur.ROLEID AND sr.SITEID=? AND ui.LOGIN=?";

    /**
     * Binds the user record id read by loadUserInfo and returns the reference key of each linked
     * site.
     */
    private final String SQL_USER_VIEWS = "SELECT s.REFERENCEKEY   FROM SITE s, USERSITE us   WHERE s.RECORDID=us.SITEID AND us.USERID=?";

    private String m_firstname;
    private String m_lastname;
    private String m_login;
    private String m_password;
    private String m_email;
    private String m_alias;
    /**
     * Record id of the user row, filled by loadUserInfo and bound into the views query.
     */
    private String m_userid;
    private List<String> m_roles;
    private List<String> m_views;
    private String m_domain;
    /**
     * Site record id from the user query, distinct from m_domain, which holds the site's reference
     * key.
     */
    private String m_siteid;
    /**
     * Holds the tag's reference key as selected in column 10, not a record id.
     */
    private String m_userGroupId;
    private boolean m_active;
    private Connection m_conn;
    /**
     * Tells the finally blocks whether to close m_conn; getConnection sets it to true.
     */
    private boolean m_connection_is_mine;
    /**
     * Guards loadUserInfo so the user query runs at most once after init.
     */
    boolean m_infoloaded;
    boolean m_rolesloaded;
    boolean m_viewsloaded;

    protected ImdbUserInfo(String login, String domain)
    {
        // With no connection passed, getConnection opens one from DBUtils on the first load.
        this.init(null, login, domain);
        this.m_connection_is_mine = true;
    }

    protected ImdbUserInfo(Connection conn, String login, String domain)
    {
        this.init(conn, login, domain);
        this.m_connection_is_mine = false;
    }

    /**
     * Resets the cached text fields, lists and load flags, but leaves m_userid, m_userGroupId and
     * m_active untouched.
     */
    protected void init(Connection conn, String login, String domain)
    {
        if (m_log == null)
        {
            m_log = LogFactory.getLog(getClass());
        }
        m_log.debug("Initializing ImdbUserInfo for " + login + " in " + domain);
        m_conn = conn;
        m_login = login;
        m_domain = domain;
        m_siteid = null;
        m_alias = null;
        m_email = null;
        m_password = null;
        m_lastname = null;
        m_firstname = null;
        m_views = null;
        m_roles = null;
        m_viewsloaded = false;
        m_rolesloaded = false;
        m_infoloaded = false;
    }

    /**
     * Reuses m_conn while it is open and otherwise opens a new one; in either case it marks the
     * connection as owned, so the caller's finally block closes it.
     */
    private Connection getConnection() throws SQLException
    {
        if ((m_conn == null) || m_conn.isClosed())
        {
            m_conn = DBUtils.getIMConnection();
        }
        m_connection_is_mine = true;
        return m_conn;
    }

    /**
     * Closes m_conn only when it is owned, not null and still open, so a second call does nothing.
     */
    private void closeConnection() throws SQLException
    {
        if (this.m_connection_is_mine && (m_conn != null) && !m_conn.isClosed())
        {
            DBUtils.close(m_conn);
        }
    }

    private void loadUserInfo()
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Returns at once after the first call, whether that call found the user, missed, or
        // failed.
        if (m_infoloaded)
        {
            return;
        }
        try
        {
            getConnection();
            m_log.debug("Connection received: " + m_conn);
            // get user info

            m_log.debug("Preparing SQL statement: " + SQL_USER_INFO);
            ps = m_conn.prepareStatement(SQL_USER_INFO);
            m_log.debug("Statement prepared: " + ps);
            ps.setString(1, m_domain);
            // Parameter order follows the placeholders: the site reference key first, then the
            // login.
            ps.setString(2, m_login);

            m_log.debug("Getting user info using:  " + SQL_USER_INFO);
            rs = ps.executeQuery();
            // Only the first row is read; the join with siteresource can yield several rows, and
            // later ones are ignored.
            if (rs.next())
            {
                m_firstname = rs.getString(1);
                m_lastname = rs.getString(2);
                // Replaces the login given to the constructor with the value stored in the
                // database.
                m_login = rs.getString(3);
                m_password = rs.getString(4);
                m_email = rs.getString(5);
                m_alias = rs.getString(6);

                String activeFlag = rs.getString(7);
                // A null flag or exactly "N" means inactive; any other value, for example "Y",
                // means active.
                m_active = (activeFlag != null) && !activeFlag.equals("N");

                m_siteid = rs.getString(8);
                m_userid = rs.getString(9);
                m_userGroupId = rs.getString(10);
                
                m_log.debug("site groupId is: "+m_userGroupId);
                m_log.debug("site id is: " + m_siteid);
                m_log.debug("user id is: " + m_userid);
            }
            else
            {
                // if the user doesn't exist, set login to null

                m_login = null;
            }
        }
        catch (Exception e)
        {
            // Errors are only logged at debug level; fields not yet read keep their previous
            // values.
            m_log.debug(e.getMessage(), e);
        }
        finally
        {
            try
            {
                // The result set, statement and connection are closed in that order, and only when
                // the connection is owned and still open.
                if (this.m_connection_is_mine && (m_conn != null) && !m_conn.isClosed())
                {
                    if (rs != null)
                    {
                        rs.close();
                    }
                    if (ps != null)
                    {
                        ps.close();
                    }
                    m_conn.close();
                }
            }
            catch (SQLException e)
            {
                m_log.debug("Failed to close connection " + e.getErrorCode(), e);
            }
        }
        // Set after the finally block, so a failed query is not retried on later calls.
        m_infoloaded = true;
    }

    /**
     * True when the user query found a row, because the login field is set to null on a miss.
     */
    public boolean exists()
    {
        loadUserInfo();
        return m_login != null;
    }

    /**
     * Reports false for a missing user, since m_active is only assigned when a row is found.
     */
    public boolean isActive()
    {
        loadUserInfo();
        return this.m_active;
    }

    public String getFirstName()
    {
        loadUserInfo();
        return m_firstname;
    }

    public String getLastName()
    {
        loadUserInfo();
        return m_lastname;
    }

    public String getLogin()
    {
        loadUserInfo();
        return m_login;
    }

    public String getPassword()
    {
        loadUserInfo();
        return m_password;
    }

    public String getEmail()
    {
        loadUserInfo();
        return m_email;
    }

    public String getAlias()
    {
        loadUserInfo();
        return m_alias;
    }
    
    /**
     * Does not trigger a load: returns null until loadUserInfo has run or a value has been set.
     */
    public String getUserGroupId() {
      return m_userGroupId;
    }
    
    
    public void setUserGroupId(String groupId) {
      m_userGroupId = groupId;
    }
    

    /**
     * Returns null rather than an empty list when the user is missing, the query returns no rows,
     * or it fails; the list is created only when the first role row arrives.
     */
    public List<String> getRoles()
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        if (m_rolesloaded)
        {
            return m_roles;
        }

        // roles
        m_roles = null;

        // exists() performs the user load, which supplies m_siteid for the first parameter.
        if (!exists())
        {
            return m_roles;
        }

        try
        {
            m_log.debug("Loading existing roles");

            getConnection();
            ps = m_conn.prepareStatement(this.SQL_USER_ROLES);
            ps.setString(1, m_siteid);
            ps.setString(2, m_login);
            
            rs = ps.executeQuery();
            while (rs.next())
            {
                if (m_roles == null)
                {
                    m_roles = new ArrayList<String>();
                }
                String role = rs.getString(1);
                m_log.debug("adding role: " + role);
                m_roles.add(role);
            }
        }
        catch (Exception e)
        {
            m_log.debug(e.getMessage(), e);
        }
        finally
        {
            try
            {
                if (this.m_connection_is_mine && (m_conn != null) && !m_conn.isClosed())
                {
                    if (rs != null)
                    {
                        rs.close();
                    }
                    if (ps != null)
                    {
                        ps.close();
                    }
                    m_conn.close();
                }
            }
            catch (SQLException e)
            {
                m_log.debug("Failed to close connection " + e.getErrorCode(), e);
            }
        }

        return m_roles;
    }

    /**
     * Like getRoles, returns null when the user is missing or has no linked sites; the list is
     * created on the first row.
     */
    public List<String> getViews()
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        if (m_viewsloaded)
        {
            return m_roles;
        }

        // views
        m_views = null;
        // exists() loads the user so that m_userid is set before it is bound.
        if (!exists())
        {
            return m_views;
        }
        try
        {

            m_log.debug("Loading existing views");

            getConnection();
            ps = m_conn.prepareStatement(this.SQL_USER_VIEWS);
            ps.setString(1, m_userid);
            rs = ps.executeQuery();
            while (rs.next())
            {
                if (m_views == null)
                {
                    m_views = new ArrayList<String>();
                }
                String view = rs.getString(1);
                m_log.debug("Adding view: " + view);
                m_views.add(view);
            }
            // On success resources are closed here; the finally block then finds the connection
            // closed and skips its own close.
            rs.close();
            ps.close();
            this.closeConnection();
        }
        catch (Exception e)
        {
            m_log.debug(e.getMessage(), e);
        }
        finally
        {
            try
            {
                if (this.m_connection_is_mine && (m_conn != null) && !m_conn.isClosed())
                {
                    if (rs != null)
                    {
                        rs.close();
                    }
                    if (ps != null)
                    {
                        ps.close();
                    }
                    m_conn.close();
                }
            }
            catch (SQLException e)
            {
                m_log.debug("Failed to close connection " + e.getErrorCode(), e);
            }
        }
        return m_views;
    }

}
