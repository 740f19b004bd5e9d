package com.calralia.umin;

import com.calralia.thread.Sdc;
import com.calralia.tools.encoding.Base64;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 *
 *  Login Servlet for OX Usermin
 *  Performs LDAP authentication and extracted the users information out of
 *  it for later usage.
 *
 */


public class Login extends OXUsermin {

    public String getServletName() {
        return "Login";
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException,IOException {
        doPost(req, res);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException,IOException {

        // both NAS_ID and sessionID are required
        if ( req.getParameter("NAS_ID")==null || req.getParameter("sessionID")==null )
            showErrorSite(res,"Access Denied!");
        else
        if ( userAuthenticated(req) )
            res.sendRedirect(res.encodeRedirectURL("myDataView"));
        else
            showErrorSite(res,"Access Denied!");
    }

    public boolean userAuthenticated(HttpServletRequest req) {
        try {
                Sdc sdc = new Sdc();
                sdc.createSSLSocket();
                String rawdata;
                try {
                    rawdata = Base64.decode( sdc.getSession(req.getParameter("NAS_ID")) );
                } finally {
                    sdc.closeSocket();
                }

                StringTokenizer st = new StringTokenizer(rawdata,"\u0001");

                if ( st.countTokens() < 4 )
                    return false;

                String uid = st.nextToken();
                String passwd = st.nextToken();
                // third token is skipped
                st.nextToken();
                String remoteip = st.nextToken();

                DirContext ctx = getLDAPContextAuth(getLdapHost(),getBaseDN(),"uid=" + uid +","+ getUserBase() +","+ getBaseDN(),passwd);

                HttpSession session = req.getSession(true);
                // a new id, so that a session id given to the client before it logged in is not the logged in one
                req.changeSessionId();

                Attributes attribs = ctx.getAttributes("uid=" + uid +","+ getUserBase());
                session.setAttribute("ldap_attribs",attribs);

                String users_lang = "EN";
               /*
                * Use the preferredLanguage value from LDAP to select the appropriate
                * users language.
                * As default language EN is selected.
                */
               try {
                    Attribute oxlang = attribs.get("preferredLanguage");
                    users_lang = (String)oxlang.get();

                    // Users preferred language is set, let's try to get
                    // an appropriate oxusermin.properties file
                    // if no local language file is available the
                    // default will be used
                    Locale locale = new Locale(users_lang);
                    ResourceBundle rb = ResourceBundle.getBundle("oxusermin",locale);
                    session.setAttribute("i18n",rb);

                } catch ( NullPointerException nep) {
                    Locale locale = new Locale(users_lang);
                    ResourceBundle rb = ResourceBundle.getBundle("oxusermin",locale);
                    session.setAttribute("i18n",rb);
                }

                ctx.close();

                session.setAttribute("NAS_ID",req.getParameter("NAS_ID"));
                session.setAttribute("sessionID",req.getParameter("sessionID"));
                session.setAttribute("authed","y");
                session.setAttribute("uid",uid);
                session.setAttribute("lang",users_lang);
                session.setAttribute("bind_dn","uid=" + uid +","+ getUserBase() +","+ getBaseDN());
                session.setAttribute("password",passwd);
                session.setAttribute("client_ip",remoteip);
                session.setAttribute("client_locale",req.getLocale());

                Attribute cn = attribs.get("cn");
                session.setAttribute("users_cn",(String)cn.get());

                Attribute sn = attribs.get("sn");
                session.setAttribute("users_sn",(String)sn.get());

                // Do we have any groupware server set in LDAP ?
                Attribute gwserver = attribs.get("groupwareServer");
                if ( gwserver!=null )
                    session.setAttribute("groupwareServer",(String)gwserver.get());
                // Nope, use default from config and hope for the best :(
                else
                    session.setAttribute("groupwareServer",configuration.get("DEFAULT_GROUPWARE_SERVER_IP"));

                 return true;

        } catch ( CommunicationException cexp ) {
                log("INFO: LOGIN FAILED - " + req.getParameter("NAS_ID") + " - " + cexp.getMessage());
                return false;
        } catch ( NamingException nex ) {
                log("INFO: LOGIN FAILED - " + req.getParameter("NAS_ID") + " - " + nex.getMessage());
                return false;
        } catch ( Exception exc ) {
                log("INFO: LOGIN FAILED - " + req.getParameter("NAS_ID") + " - " + "SESSIOND UP AND RUNNING ?" + exc);
                return false;
        }
    }
}
