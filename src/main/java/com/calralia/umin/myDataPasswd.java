package com.calralia.umin;

import com.calralia.thread.Sdc;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class can be used by users to update their own password.
 *
 */
public class myDataPasswd extends OXUsermin{


    /**
     * Returns the servlets name.
     * @return The servlets name.
     */
    public  String getServletName(){
        return "myDataPasswd";
    }


    /**
     * Dispatches get request to the POST-method.
     * @param req The HttpServletRequest delivered by the servlet engine.
     * @param res The HttpServletResponse delivered by the servlet engine.
     * @throws ServletException
     * @throws IOException
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	doPost(req, res);
    }

    /**
     * Displays the password form and updates the password if requested.
     * @param req The HttpServletRequest delivered by the servlet engine.
     * @param res The HttpServletResponse delivered by the servlet engine.
     * @throws ServletException
     * @throws IOException
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	HttpSession session=req.getSession(false);
	if(userHasAccess(session)){
	    HashMap dyndata = new HashMap();
	    ResourceBundle i18n = (ResourceBundle)session.getAttribute("i18n");
	    dyndata.put("OXADM_USERMIN_MY_DATA_VIEW_ENCODED",res.encodeURL("myDataView"));
	    dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_ENCODED",res.encodeURL("myDataGroupware"));
	    dyndata.put("OXADM_USERMIN_MY_DATA_SIEVE_ENCODED",res.encodeURL("myDataSieve"));
	    dyndata.put("OXADM_USERMIN_MY_DATA_PASSWD_ENCODED",res.encodeURL(getServletName()));
	    dyndata.put("OXADM_USERMIN_MY_PASSWD_EDIT_MSG","");
	    dyndata.put("OXADM_USERMIN_MY_PASSWD_CUR_PASSWD","");
	    dyndata.put("OXADM_USERMIN_MY_PASSWD_NEW_PASSWD","");
	    dyndata.put("OXADM_USERMIN_MY_PASSWD_RETYPED_PASSWD","");
	    if(req.getParameter("save_data")!=null){
		// updates the password
		String old = req.getParameter("cur_passwd");
		String newpass = req.getParameter("new_passwd");
		String retyped = req.getParameter("retyped_passwd");
		String mech = req.getParameter("passwdmech");
		dyndata.put("OXADM_USERMIN_MY_PASSWD_CUR_PASSWD",old);
		dyndata.put("OXADM_USERMIN_MY_PASSWD_NEW_PASSWD",newpass);
		dyndata.put("OXADM_USERMIN_MY_PASSWD_RETYPED_PASSWD",retyped);
		dyndata.put("OXADM_USERMIN_MY_PASSWD_CRYPT_TYPE",getCryptSelect(mech));
		updatePasswd(old,newpass,retyped,mech,session,dyndata);
		showMyData(req,res,session,i18n,dyndata);
	    }
	    else{
		dyndata.put("OXADM_USERMIN_MY_PASSWD_CRYPT_TYPE",getCryptSelect("SHA-1"));
		showMyData(req,res,session,i18n,dyndata);
	    }
	}
	else{
	    showErrorSite(res,"Access Denied!");
	}
    }


    /**
     * Creates the list of various crypt-mechanisms.
     * @param mecha The currently selected mechanism (SHA-1 and MD5 are currently supported).
     * @return A String containg the options for mechanism-selection.
     */
    public String getCryptSelect(String mecha){
	String retval = new String();
	if("SHA-1".equals(mecha)){
	    retval="<option value=\"SHA-1\" selected>SHA</option>\n<option value=\"MD5\">MD5</option>";
	}
	else{
	    if("MD5".equals(mecha)){
		retval="<option value=\"SHA-1\">SHA</option>\n<option value=\"MD5\" selected>MD5</option>";
	    }
	    else{
		retval="<option value=\"SHA-1\" selected>SHA</option>\n<option value=\"MD5\">MD5</option>";
	    }
	}
	return retval;
    }

    private void showMyData(HttpServletRequest req, HttpServletResponse res, HttpSession session, ResourceBundle i18n, HashMap dyndata) throws IOException{
	writeSite(res,"myDataPasswd",i18n,dyndata);
    }

    /**
     * Checks for validity and updates the password.
     * @param old The old password of the user.
     * @param newpass The new password that will be set if the old password matches.
     * @param retyped The retyped new password. If equals newpass, the new password is set.
     * @param mech The hashing mechanism used before storing the password in the LDAP directory.
     * @param session The session associated with the user.
     * @param dyndata The dynamic data to be integrated in the template file.
     */
    public void updatePasswd(final String old, final String newpass, final String retyped, final String mech, HttpSession session, HashMap dyndata){
	ResourceBundle i18n = (ResourceBundle)session.getAttribute("i18n");
	if(old!=null && newpass!=null && retyped!=null){
	    final String mold=old.trim();
	    final String mnewpass=newpass.trim();
	    final String mretyped=retyped.trim();
	    if(mold.equals(session.getAttribute("password"))){
		if(mnewpass.equals(mretyped) && mnewpass.length()>3){
		    try{
			updatePasswdLDAP(session,encrypt(mnewpass,mech));
			session.setAttribute("password",mnewpass);
			updatePasswdSDC(session);
			dyndata.put("OXADM_USERMIN_MY_PASSWD_CUR_PASSWD","");
			dyndata.put("OXADM_USERMIN_MY_PASSWD_NEW_PASSWD","");
			dyndata.put("OXADM_USERMIN_MY_PASSWD_RETYPED_PASSWD","");
			dyndata.put("OXADM_USERMIN_MY_PASSWD_EDIT_MSG",i18n.getString("mydata.passwd.success"));
		    }
		    catch(NoSuchAlgorithmException nsae){
			log("ERROR: PASSWORD OF DN "+session.getAttribute("bind_dn")+" COULD NOT BE CRYPTED!Details\n"+nsae);
			dyndata.put("OXADM_USERMIN_MY_PASSWD_EDIT_MSG",i18n.getString("mydata.passwd.error.syscrypt"));
		    }
		    catch(NoPermissionException npex){
			log("ERROR: PASSWORD OF DN "+session.getAttribute("bind_dn")+" COULD NOT BE CHANGED!Details\n"+npex);
			dyndata.put("OXADM_USERMIN_MY_PASSWD_EDIT_MSG",i18n.getString("mydata.passwd.error.sysnopermission"));
		    }
		    catch(NamingException nex){
			log("ERROR: PASSWORD OF DN "+session.getAttribute("bind_dn")+" COULD NOT BE CHANGED!Details\n"+nex);
			dyndata.put("OXADM_USERMIN_MY_PASSWD_EDIT_MSG",i18n.getString("mydata.passwd.error.sysldaperror"));
		    }
		    catch(Exception exp){
			log("ERROR: PASSWORD OF DN "+session.getAttribute("bind_dn")+" COULD NOT BE CHANGED!Details\n"+exp);
			dyndata.put("OXADM_USERMIN_MY_PASSWD_EDIT_MSG",i18n.getString("mydata.passwd.error.sysfatal"));
		    }
		}
		else{
		    dyndata.put("OXADM_USERMIN_MY_PASSWD_EDIT_MSG",i18n.getString("mydata.passwd.error.newpasserror"));
		}
	    }
	    else{
		dyndata.put("OXADM_USERMIN_MY_PASSWD_EDIT_MSG",i18n.getString("mydata.passwd.error.oldpassinvalid"));
	    }
	}
	else{
	    dyndata.put("OXADM_USERMIN_MY_PASSWD_EDIT_MSG",i18n.getString("mydata.passwd.error.filloutallfields"));
	}
    }

    /**
     * Updates the password in the LDAP directory.
     * @param session The session to retrieve LDAP-attributes from.
     * @param cryptedpass The already crypted password.
     * @throws NamingException If updating fails.
     */
    public void updatePasswdLDAP(final HttpSession session, final String cryptedpass) throws NamingException{
	final String binddn = (String)session.getAttribute("bind_dn");
	final String bindpw = (String)session.getAttribute("password");
	DirContext ctx = getLDAPContextAuth(getLdapHost(),"",binddn,bindpw);
	ModificationItem[] mods = new ModificationItem[1];
	mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userPassword",cryptedpass));
	try{
	    ctx.modifyAttributes(binddn,mods);
	}
	finally{
	    ctx.close();
	}
    }


    /**
     * Updates the password on the session daemon.
     * @param session The session that contains every needed information about the current user.
     * @throws Exception If anything goes wrong or if updating is not successful.
     */
    public void updatePasswdSDC(final HttpSession session) throws Exception{
	final Sdc sdc = new Sdc();
	sdc.createSSLSocket();
	try{
	    final String authdata = sdc.makeAuthData(
		(String)session.getAttribute("uid"),
		(String)session.getAttribute("password"),
		(String)session.getAttribute("lang"),
		(String)session.getAttribute("client_ip"),
		(String)session.getAttribute("client_ip"));
	    sdc.addSession(""+System.currentTimeMillis(),"3600",(String)session.getAttribute("sessionID"),authdata,"SDC_SECRET_PLACEHOLDER");
	}
	finally{
	    sdc.closeSocket();
	}
    }
}
