package com.calralia.umin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.util.Base64;

public class OXUsermin extends HttpServlet implements SingleThreadModel {


    /**
     * <p></p>
     * Method <code>service</code><br>
     * Sets the request encoding to UTF-8 before dispatching.
     * @param req a <code>HttpServletRequest</code> value
     * @param resp a <code>HttpServletResponse</code> value
     * @exception ServletException if an error occurs
     * @exception IOException if an error occurs
     */
     protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
         req.setCharacterEncoding("UTF-8");
         super.service(req, resp);
     }

    /**
     * <p></p>
     * Method <code>destroy</code><br>
     * Clean up.
     */
    public void destroy() {
        super.destroy();
    }

    /**
     * <p></p>
     * Method <code>init</code><br>
     * Inherits from <code>HttpServlet</code>.
     * Initialize the Servlet and read the configuration bundle.
     * @param config a <code>ServletConfig</code> value
     * @exception ServletException if an error occurs
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        readConfigBundle();
    }

    /**
     * <p></p>
     * Method <code>getServletName</code><br>
     * Returns the name of the Servlet
     * @return a <code>String</code> value
     */
    public String getServletName() {
        return "OXUsermin";
    }

    /**
     *
     * Method <code>userHasAccess</code><br>
     * Checks if a valid user is authenticated at Usermin
     *
     * @param session a <code>HttpSession</code> value
     * @return a <code>boolean</code> value
     */
    public boolean userHasAccess(HttpSession session) {
        try {
                if ( !((String)session.getAttribute("authed")).equals("y") )
                    return false;
                else
                    return true;
        } catch( Exception noauth ) {
                return false;
        }
    }


    public String encrypt(String raw,String algo) throws NoSuchAlgorithmException {
        String label = null;
        MessageDigest md = null;
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);

        Base64.Encoder base64 = Base64.getEncoder();
        if (algo.equals("SHA-1"))
        {
            label = "{SSHA}";
            md = MessageDigest.getInstance("SHA-1");
        }
        else
        if (algo.equals("MD5"))
        {
            label = "{SMD5}";
            md = MessageDigest.getInstance("MD5");
        }
        else
        return null;

        md.reset();
        try { md.update(raw.getBytes("UTF-8")); } catch ( UnsupportedEncodingException uee ) {}
        md.update(salt);
        byte[] pwhash = Arrays.copyOf(md.digest(), md.getDigestLength() + salt.length);
        System.arraycopy(salt, 0, pwhash, md.getDigestLength(), salt.length);
        return label + base64.encodeToString(pwhash);
    }

    public String getDefaultSystemTimezone() {

            try {
                String tzfile = (String)configuration.get("SYSTEM_DEFAULT_TIMEZONE_FILE");
                FileInputStream fis = new FileInputStream(tzfile);
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader br = new BufferedReader(isr);
                String tz = br.readLine();
                isr.close();
                fis.close();

                return tz;
        } catch(Exception ex) {
                log("WARNING: NO DEFAULT SYSTEM TIMEZONE FOUND! USING GMT");

                return "GMT";
        }
    }

    /**
     *
     * Read the time zones out of the configured TIMEZONES_FILE,
     * sorted alphabetically
     *
     */
    public String[] getTimezones() throws FileNotFoundException,IOException {

        String tzfile = getServletContext().getRealPath((String)configuration.get("TIMEZONES_FILE"));
        HashMap unsorted = new HashMap();
        FileInputStream fis = new FileInputStream(tzfile);
        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader br = new BufferedReader(isr);
        String line = null;
        TreeSet sorted = new TreeSet(
            new Comparator() {
                public int compare(Object o1,Object o2) {
                    return ((String)o1).compareTo((String)o2);
                }
            }
        );
        while ( (line=br.readLine()) !=null ) {
            unsorted.put(line,line);
        }
        isr.close();
        fis.close();
        sorted.addAll(unsorted.keySet());
        Iterator itr = sorted.iterator();
        String[] jtzones = new String[unsorted.size()];
        int a = 0;
        while ( itr.hasNext() ) {
                jtzones[a] = (String)itr.next();
                a++;
        }

        return jtzones;
    }

    /**
     *
     * Method <code>getCountryCodes</code><br>
     * Read the tab separated country codes file
     *
     * @return a <code>HashMap</code> mapping country name to code
     * @exception FileNotFoundException if the file is missing
     * @exception IOException if an error occurs
     */
    public HashMap getCountryCodes() throws FileNotFoundException,IOException {

            HashMap countrys = new HashMap();
            String file = getServletContext().getRealPath((String)configuration.get("COUNTRYCODES_FILE"));

                FileInputStream fis = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                while ( (line=br.readLine()) !=null ) {
                        StringTokenizer st = new StringTokenizer(line,"\t");
                        while ( st.hasMoreTokens() ) {
                                String code = st.nextToken();
                                String country = st.nextToken();
                                countrys.put(country,code);
                        }
                }
                isr.close();
                fis.close();
                return countrys;
    }

     /**
     *
     * Method <code>readTemplate</code><br>
     * Read the template site out of the tmpl directory
     *
     * @param dir a <code>String</code> value
     * @param file a <code>String</code> value
     * @return a <code>String</code> value
     */
    public String readTemplate(String dir,String file) {

        String compfile = dir + file + ".html";
        File f = new File(compfile);
        StringBuffer template = new StringBuffer();
        if ( !f.exists() ) {
                template.append("ERROR!<br>");
                template.append("TEMPLATE NOT FOUND: "+compfile);
        } else {
            if( !f.canRead() ) {
                template.append("ERROR!<br>");
                template.append("TEMPLATE NOT READABLE: "+file);
            } else {
                try {
                        FileInputStream fis = new FileInputStream(compfile);
                        InputStreamReader isr = new InputStreamReader(fis, "ISO-8859-1");
                        BufferedReader br = new BufferedReader(isr);
                        String line = null;
                        try {
                            while ( (line=br.readLine()) != null )
                                        template.append(line+"\n");
                            isr.close();
                            fis.close();
                        } catch ( Exception fnr ) {
                                fnr.printStackTrace();
                        }
                } catch                 ( Exception fnf ) {
                        fnf.printStackTrace();
                    }
            }
        }
        return template.toString();
    }

     /**
     *
     * Method <code>writeSite</code><br>
     * Write the template site into the response object
     *
     * @param res a <code>HttpServletResponse</code> value
     * @param template a <code>String</code> value
     * @param i18n a <code>ResourceBundle</code> value
     * @param sitedata a <code>HashMap</code> value
     * @exception IOException if an error occurs
     */
    public void writeSite(HttpServletResponse res,String template,ResourceBundle i18n,HashMap sitedata) throws IOException {
            OutputStream back = res.getOutputStream();
            res.setContentType("text/html; charset=UTF-8");
            res.setHeader("pragma","no-cache");

            String tmp_site = readTemplate(getServletContext().getRealPath((String)configuration.get("TEMPLATE_PATH")),"/" + template);

            int pos = 0,posb = 0;
            Enumeration i18n_ = i18n.getKeys();
            sitedata.put("CSS_PATH",configuration.get("CSS_PATH"));
            sitedata.put("IMAGE_PATH",configuration.get("IMAGE_PATH"));
            sitedata.put("JSCRIPT_PATH",configuration.get("JSCRIPT_PATH"));

            Set sitekeys = sitedata.keySet();
            Iterator itr = sitekeys.iterator();

            while ( i18n_.hasMoreElements() ) {
                String what = (String)i18n_.nextElement();
                String with = i18n.getString(what);
                what = "$[" + what + "]";
                posb = 0;
                try {
                while ( (pos=tmp_site.indexOf(what,posb)) != -1 ) {
                            posb = pos + with.length();
                            tmp_site = tmp_site.substring(0,pos) + with + tmp_site.substring((pos+what.length()),tmp_site.length());
                }
                } catch ( Exception pe ) {}
            }

            while ( itr.hasNext() ) {
                        String what = (String)itr.next();
                        String with = (String)(sitedata).get(what);
                        what = "$[" + what + "]";

                try {
                        posb = 0;
                        while ( (pos=tmp_site.indexOf(what,posb)) != -1 ) {
                                posb = pos + with.length();
                                tmp_site = tmp_site.substring(0,pos) + with + tmp_site.substring((pos+what.length()),tmp_site.length());
                        }
                } catch ( Exception pe ) {}
            }

            write(back,tmp_site);
            back.close();
    }

    public boolean readConfigBundle() {

        try {
                ResourceBundle bundleconfig = ResourceBundle.getBundle("oxuserminconfig");
                Enumeration config = bundleconfig.getKeys();
                while ( config.hasMoreElements() ) {
                        String param = (String)config.nextElement();
                        String value = bundleconfig.getString(param);
                        configuration.put(param,value);
                }
                return true;
        } catch ( MissingResourceException mre ) {
                log("WARNING : oxuserminconfig.properies NOT found!");
                return false;
        }
    }

     /**
     *
     * Method <code>write</code><br>
     * Write a String into the OutputStream
     *
     * @param os a <code>OutputStream</code> value
     * @param s a <code>String</code> value
     * @exception IOException if an error occurs
     */
    public void write(OutputStream os,String s) throws IOException {
        os.write(s.getBytes("UTF-8"));
    }

     /**
     *
     * Method <code>showErrorSite</code><br>
     * Show a Error template site and write given message
     *
     * @param response a <code>HttpServletResponse</code> value
     * @param error_msg a <code>String</code> value
     * @exception IOException if an error occurs
     */
    public void showErrorSite(HttpServletResponse response,String error_msg) throws IOException {
            OutputStream back = response.getOutputStream();
            response.setContentType("text/html; charset=UTF-8");
            write(back,"<html>\n");
            write(back,"<head>\n");
            write(back,"<body bgcolor=\"#ffffff\">\n");
            write(back,"<h2>Sorry,<br><br>Details:<br>");
            write(back,error_msg+"</h2>\n<br>");
            write(back,"</body>\n");
            write(back,"</html>\n");
            back.close();
    }

     /**
     *
     * Method <code>getSQLConnection</code><br>
     * Load the configured JDBC driver and connect to the PostgreSQL
     * groupware database on the given server
     *
     * @param dbServer a <code>String</code> value
     * @return a <code>Connection</code> value
     * @exception ClassNotFoundException if an error occurs
     * @exception SQLException if an error occurs
     */
    public Connection getSQLConnection(String dbServer) throws ClassNotFoundException,SQLException {
            String driver = (String)configuration.get("SQL_SERVER_GROUPWARE_DATABASE_DRIVER");
            Class.forName(driver);
            String dbName = (String)configuration.get("SQL_SERVER_GROUPWARE_DATABASE_NAME");
            String dbUser = (String)configuration.get("SQL_SERVER_GROUPWARE_DATABASE_USERNAME");
            String dbPass = (String)configuration.get("SQL_SERVER_GROUPWARE_DATABASE_PASSWORD");

            return DriverManager.getConnection("jdbc:postgresql://" + dbServer + "/" + dbName,dbUser,dbPass);
    }

     /**
     *
     * Method <code>getLDAPContextAuth</code><br>
     * Connect to LDAP with specified values
     *
     * @param host a <code>String</code> value
     * @param baseDN a <code>String</code> value
     * @param bindDN a <code>String</code> value
     * @param bindPW a <code>String</code> value
     * @return a <code>DirContext</code> value
     * @exception NamingException if an error occurs
     */
    public DirContext getLDAPContextAuth(String host,String baseDN,String bindDN,String bindPW) throws NamingException {

            Hashtable env = new Hashtable(4);
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, "ldap://" + host + ":389/" + baseDN);
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, bindDN);
            env.put(Context.SECURITY_CREDENTIALS, bindPW);

            return new InitialDirContext(env);
    }

    HashMap configuration = new HashMap();

    public String getTmplPath() {
                return (String)configuration.get("TEMPLATE_PATH");
    }

    public void setTmplPath(String s) {
                configuration.put("TEMPLATE_PATH",s);
    }

    public String getBaseDN() {
                    return (String)configuration.get("LDAP_BASEDN");
            }

    public String getUserBase() {
                    return (String)configuration.get("LDAP_USER_BASEDN");
            }

            public String getLdapHost() {
                    return (String)configuration.get("LDAP_SERVER");
    }

    public String getDefaultLang() {
                    return (String)configuration.get("DEFAULT_LANGUAGE");
            }

}
