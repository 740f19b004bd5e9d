package com.calralia.umin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SchemaViolationException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class can be used by users to update their own data but their own passwords.
 *
 */
public class myDataView extends OXUsermin{

    /**
     * The attributes that the edit form shows, and the only ones a user may change here.
     */
    private static final String[] editable = {"description","initials","title","ou","o","street","postalcode","l","st",
				 "homephone","telephonenumber","mobile","facsimiletelephonenumber","pager",
				 "labeledURI","oxtimezone","usercountry","birthDay"};

    /**
     * Returns the servlets name.
     * @return The servlets name.
     */
    public  String getServletName(){
        return "myDataView";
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
     * Displays the personal data of a user.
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
	    for(int i=0;i<editable.length;i++){
		dyndata.put("OXADM_USERMIN_USERS_"+editable[i].toUpperCase(),"");
	    }
	    dyndata.put("OXADM_USERMIN_MY_DATA_VIEW_ENCODED",res.encodeURL(getServletName()));
	    dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_ENCODED",res.encodeURL("myDataGroupware"));
	    dyndata.put("OXADM_USERMIN_MY_DATA_PASSWD_ENCODED",res.encodeURL("myDataPasswd"));
	    dyndata.put("OXADM_USERMIN_MY_DATA_SIEVE_ENCODED",res.encodeURL("myDataSieve"));
	    dyndata.put("OXADM_USERMIN_MY_DATA_EDIT_MSG","");
	    if(req.getParameter("cmd")!=null && req.getParameter("cmd").equals("edit")){
		editMyData(req,res,session,i18n,dyndata);
	    }
	    else{
		if(req.getParameter("save_data")!=null){
		    // updates the LDAP-attributes
		    try {
			handleDataUpdate(req,res,session,i18n,dyndata);
			showMyData(req,res,session,i18n,dyndata);
		    } catch (SchemaViolationException svex) {
			dyndata.put("OXADM_USERMIN_MY_DATA_EDIT_MSG",i18n.getString("mydata.edit.error.txt01"));
			writeSite(res,"myDataEdit",i18n,dyndata);
		    } catch (InvalidAttributeValueException iavex) {
			dyndata.put("OXADM_USERMIN_MY_DATA_EDIT_MSG",i18n.getString("mydata.edit.error.txt02"));
			writeSite(res,"myDataEdit",i18n,dyndata);
		    } catch (NamingException nex) {
			log("ERROR WHILE UPDATING DATA OF DN "+session.getAttribute("bind_dn")+".\nDetails\n"+nex);
			dyndata.put("OXADM_USERMIN_MY_DATA_EDIT_MSG",i18n.getString("mydata.edit.error.txt03")+nex);
			writeSite(res,"myDataEdit",i18n,dyndata);
		    }
		}
		else{
		    showMyData(req,res,session,i18n,dyndata);
		}
	    }
	}
	else{
	    showErrorSite(res,"Access Denied!");
	}
    }

    private void handleDataUpdate(final HttpServletRequest req, final HttpServletResponse res, final HttpSession session, final ResourceBundle i18n, final HashMap dyndata) throws IOException, NamingException{
	    // updates the LDAP-attributes
	    String para=null;
	    Enumeration names=req.getParameterNames();
	    int count=0;
	    while(names.hasMoreElements()){
		para=(String)names.nextElement();
		if(para.startsWith("ldap_") && Arrays.asList(editable).contains(para.substring(5))){
		    count++;
		}
	    }
	    ModificationItem[] mods = new ModificationItem[count];
	    Enumeration secondNames=req.getParameterNames();
	    String ldapp, temp;
	    int index=0;
	    while(secondNames.hasMoreElements()){
		para=(String)secondNames.nextElement();
		if(para.startsWith("ldap_") && Arrays.asList(editable).contains(para.substring(5))){
		    ldapp=para.substring(5,para.length());
		    BasicAttribute attrib= new BasicAttribute(ldapp);
		    temp=req.getParameter(para).trim();
		    if(ldapp.toLowerCase().equals("oxtimezone")){
			dyndata.put("OXADM_USERMIN_USERS_OXTIMEZONE",getTimezoneSelect(temp));
		    }
		    else{
			if(ldapp.toLowerCase().equals("usercountry")){
			    dyndata.put("OXADM_USERMIN_USERS_USERCOUNTRY",getCountrySelect(temp));
			}
			else{
			    if(ldapp.toLowerCase().equals("birthday")){
				temp=req.getParameter("birthday_year")+"-"+req.getParameter("birthday_month")+"-"+req.getParameter("birthday_day");
				dyndata.put("OXADM_USERMIN_USERS_BIRTHDAY_YEAR",getYearSelect(new Integer(req.getParameter("birthday_year")).intValue()));
				dyndata.put("OXADM_USERMIN_USERS_BIRTHDAY_MONTH",getMonthSelect(new Integer(req.getParameter("birthday_month")).intValue()));
				dyndata.put("OXADM_USERMIN_USERS_BIRTHDAY_DAY",getDaySelect(new Integer(req.getParameter("birthday_day")).intValue()));
			    }
			    else{
				dyndata.put("OXADM_USERMIN_USERS_"+ldapp.toUpperCase(),temp);
			    }
			}
		    }
		    if(temp!=null && temp.length()>0){
			attrib.add(temp);
		    }
		    mods[index]=new ModificationItem(DirContext.REPLACE_ATTRIBUTE,attrib);
		    index++;
		}
	    }
	    String binddn = (String)session.getAttribute("bind_dn");
	    String bindpw = (String)session.getAttribute("password");
	    DirContext ctx = getLDAPContextAuth(getLdapHost(),"",binddn,bindpw);
	    try{
		ctx.modifyAttributes(binddn,mods);
		// updates the LDAP-attributes in memory
		Attributes attribs = ctx.getAttributes("uid="+session.getAttribute("uid")+","+getUserBase()+","+getBaseDN());
		session.setAttribute("ldap_attribs",attribs);
	    }
	    finally{
		ctx.close();
	    }
    }

    /**
     * Creates the edit mode for users.
     * @param req The HttpServletRequest delivered by the servlet engine.
     * @param res The HttpServletResponse delivered by the servlet engine.
     * @param session The session to retrieve LDAP-attributes from.
     * @param i18n The associated ResourceBundle including all necessary language specific resources.
     * @param dyndata The dynamic data to be integrated in the template file.
     * @throws IOException
     */
    private void editMyData(HttpServletRequest req, HttpServletResponse res, HttpSession session, ResourceBundle i18n, HashMap dyndata) throws IOException{
	fillData(session,dyndata);
	String sysdeftz = getDefaultSystemTimezone();
	try{
	    Attributes attrs = (Attributes)session.getAttribute("ldap_attribs");
	    Attribute oxtz=attrs.get("oxtimezone");
	    Attribute oxcountry=attrs.get("usercountry");
	    String tz="", country="";
	    try{
		tz=(String)oxtz.get(0);
	    }
	    catch(NullPointerException exp){
	    }
	    try{
		country=(String)oxcountry.get(0);
	    }
	    catch(NullPointerException exp){
	    }
	    dyndata.put("OXADM_USERMIN_USERS_OXTIMEZONE",getTimezoneSelect(tz));
	    dyndata.put("OXADM_USERMIN_USERS_USERCOUNTRY",getCountrySelect(country));
	    String birthday="";
	    try{
		birthday=(String)attrs.get("birthDay").get(0);
	    }
	    catch(Exception exp){
		birthday="";
	    }
	    StringTokenizer st = new StringTokenizer(birthday,"-");
	    int year=0, month=0, day=0;
	    while(st.hasMoreTokens()){
		try{
		    year=new Integer(st.nextToken()).intValue();
		    month=new Integer(st.nextToken()).intValue();
		    day=new Integer(st.nextToken()).intValue();
		}
		catch(Exception nfe){
		}
	    }
	    dyndata.put("OXADM_USERMIN_USERS_BIRTHDAY_YEAR",getYearSelect(year));
	    dyndata.put("OXADM_USERMIN_USERS_BIRTHDAY_MONTH",getMonthSelect(month));
	    dyndata.put("OXADM_USERMIN_USERS_BIRTHDAY_DAY",getDaySelect(day));
	}
	catch(NamingException nex){
	    dyndata.put("OXADM_USERMIN_USERS_OXTIMEZONE","<option value=\""+sysdeftz+"\" >"+sysdeftz+"</option>\n");
	    dyndata.put("OXADM_USERMIN_USERS_USERCOUNTRY",getCountrySelect("EN"));
	    dyndata.put("OXADM_USERMIN_USERS_BIRTHDAY_YEAR",getYearSelect(0));
	    dyndata.put("OXADM_USERMIN_USERS_BIRTHDAY_MONTH",getMonthSelect(0));
	    dyndata.put("OXADM_USERMIN_USERS_BIRTHDAY_DAY",getDaySelect(0));
	}

	writeSite(res,"myDataEdit",i18n,dyndata);
    }


    /**
     * Creates the user-view.
     * @param req The HttpServletRequest delivered by the servlet engine.
     * @param res The HttpServletResponse delivered by the servlet engine.
     * @param session The session to retrieve LDAP-attributes from.
     * @param i18n The associated ResourceBundle including all necessary language specific resources.
     * @param dyndata The dynamic data to be integrated in the template file.
     * @throws IOException
     */
    private void showMyData(HttpServletRequest req, HttpServletResponse res, HttpSession session, ResourceBundle i18n, HashMap dyndata) throws IOException{
	fillData(session,dyndata);
	writeSite(res,"myDataView",i18n,dyndata);
    }

    /**
     * Parses the LDAP-attributes from the current session.
     * @param session The session to retrieve LDAP-attributes from.
     * @param dyndata The dynamic data to be integrated in the template file.
     */
    private void fillData(HttpSession session, HashMap dyndata){
	Attributes attrs = (Attributes)session.getAttribute("ldap_attribs");
	try{
	    NamingEnumeration ne = attrs.getAll();
	    Attribute attr;
	    String param;
	    String value;
	    while(ne.hasMore()){
		attr=(Attribute)ne.next();
		param=attr.getID().toUpperCase();
		value="&nbsp;";
		if(attr.size()>0){
		    if(attr.get(0) instanceof String){
			value=(String)attr.get(0);
		    }
		}
		dyndata.put("OXADM_USERMIN_USERS_"+param,value);
	    }
	}
	catch(NamingException nexp){
	}
    }


    /**
     * Creates a list of years in html-format.
     * @param current The currently selected year.
     * @return A String in HTML-format containing all available options.
     */
    private String getYearSelect(int current){
	StringBuffer sb = new StringBuffer();
	for(int year=Calendar.getInstance().get(Calendar.YEAR)-80; year<=Calendar.getInstance().get(Calendar.YEAR)-10; year++){
	    if(current==year){
		sb.append("<option value=\""+year+"\" selected>"+year+"</option>\n");
	    }
	    else{
		sb.append("<option value=\""+year+"\">"+year+"</option>\n");
	    }
	}
	return sb.toString();
    }


    /**
     * Creates a list of days in html-format.
     * @param current The currently selected day.
     * @return A String in HTML-format containing all available options.
     */
    private String getDaySelect(int current){
	StringBuffer sb = new StringBuffer();
	for(int day=1; day<=31; day++){
	    if(current==day){
		sb.append("<option value=\""+day+"\" selected>"+day+"</option>\n");
	    }
	    else{
		sb.append("<option value=\""+day+"\">"+day+"</option>\n");
	    }
	}
	return sb.toString();
    }

    /**
     * Creates a list of months in html-format.
     * @param current The currently selected month.
     * @return A String in HTML-format containing all available options.
     */
    private String getMonthSelect(int current){
	StringBuffer sb = new StringBuffer();
	for(int month=1; month<=12; month++){
	    if(current==month){
		sb.append("<option value=\""+month+"\" selected>"+month+"</option>\n");
	    }
	    else{
		sb.append("<option value=\""+month+"\">"+month+"</option>\n");
	    }
	}
	return sb.toString();
    }


    /**
     * Creates a list of timezones in html-format.
     * @param current The currently selected timezone.
     * @return A String in HTML-format containing all available options.
     */
    private String getTimezoneSelect(String current){
	StringBuffer tzselect = new StringBuffer();
	String sysdeftz = getDefaultSystemTimezone();
	try{
	    String[] timezones = getTimezones();
	    for(int i=0;i<timezones.length;i++){
		if(timezones[i].equals(current)){
		    tzselect.append("<option value=\""+timezones[i]+"\" selected>"+timezones[i]+"</option>\n");
		}
		else{
		    tzselect.append("<option value=\""+timezones[i]+"\">"+timezones[i]+"</option>\n");
		}
	    }
	}
	catch(FileNotFoundException fnf){
	    log("WARNING: TIMEZONES FILE NOT FOUND - USING GMT!Details\n"+fnf);
	    tzselect.append("<option value=\""+sysdeftz+"\">"+sysdeftz+"</option>\n");
	}
	catch(IOException fnf){
	    log("WARNING: TIMEZONES COULD NOT BE LOADED - USING GMT!Details\n"+fnf);
	    tzselect.append("<option value=\""+sysdeftz+"\" >"+sysdeftz+"</option>\n");
	}
	return tzselect.toString();
    }


    /**
     * Creates a list of countries in html-format.
     * @param current The currently selected country.
     * @return A String in HTML-format containing all available options.
     */
    private String getCountrySelect(String current){
	StringBuffer countryselect = new StringBuffer();
	try{
	    HashMap ccodes = getCountryCodes();
	    TreeSet sorted = new TreeSet(new Comparator(){
		public int compare(Object o1, Object o2){
		    return ((String)o1).compareTo((String)o2);
		}
	    });
	    sorted.addAll(ccodes.keySet());
	    Iterator itr = sorted.iterator();
	    String country_code, country_name;
	    while(itr.hasNext()){
		country_name=(String)itr.next();
		country_code=(String)ccodes.get(country_name);
		if(country_code.equals(current)){
		    countryselect.append("<option value=\""+country_code+"\" selected>"+country_name+"</option>\n");
		}
		else{
		    countryselect.append("<option value=\""+country_code+"\">"+country_name+"</option>\n");
		}
	    }
	}
	catch(FileNotFoundException fnf){
	    log("WARNING: COUNTRYCODES FILE NOT FOUND - USING EN!Details\n"+fnf);
	    countryselect.append("<option value=\"EN\">EN</option>\n");
	}
	catch(IOException fnf){
	    log("WARNING: COUNTRYCODES FILE NOT FOUND - USING EN!Details\n"+fnf);
	    countryselect.append("<option value=\"EN\" >EN</option>\n");
	}
	return countryselect.toString();
    }
}
