/*
 * Reads M3U catchup attributes stored on a stream JSON object and builds archive playback URLs
 * from them. copy moves the attributes off a parsed playlist entry, and mode and days interpret
 * them. build fills the catchup template with a programme's times and checks the result, and
 * supported probes build with fixed sample times.
 */
package tv.firstwave.player;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class M3uCatchup {
 /**
  * Matches {name} or ${name}, capturing the name, which may not contain braces.
  */
 static final Pattern TOKEN=Pattern.compile("\\$?\\{([^{}]+)\\}");
 /**
  * Copies the catchup attributes found in entry. Only catchup-correction falls back to header when
  * entry lacks it.
  */
 static void copy(Map<String,String> entry,Map<String,String> header,JSONObject target)throws Exception{String[] names={"catchup","catchup-type","catchup-source","catchup-days","timeshift","catchup-correction"};for(String name:names){String value=entry.get(name);if(value==null&&name.equals("catchup-correction"))value=header.get(name);if(value!=null)target.put(name,value);}}
 /**
  * Prefers catchup over catchup-type, lowercased, and yields "shift" when both are empty but
  * timeshift is positive.
  */
 static String mode(JSONObject stream){String description=stream.optString("catchup",stream.optString("catchup-type")).toLowerCase(Locale.ROOT);return description.isEmpty()&&stream.optInt("timeshift")>0?"shift":description;}
 /**
  * When catchup-days is present it wins, even if it is zero or not a number (optInt gives 0);
  * otherwise timeshift is used.
  */
 static int days(JSONObject stream){return stream.has("catchup-days")?stream.optInt("catchup-days"):stream.optInt("timeshift");}
 /**
  * Probes build with fixed start, end and now values one hour apart. Any exception, including an
  * unparsable correction, means unsupported.
  */
 static boolean supported(JSONObject stream){if(stream==null||days(stream)<=0)return false;try{build(stream,1700000000000L,1700003600000L,1700007200000L);return true;}catch(Exception ignored){return false;}}
 static String build(JSONObject stream,long startMs,long endMs,long nowMs){String url=stream.optString("direct_url"),mode=mode(stream);if(!GuideSourceStore.valid(url)||days(stream)<=0||startMs<=0||endMs<=startMs)throw new IllegalArgumentException("Unsupported archive");double correctionHours=Double.parseDouble(stream.optString("catchup-correction","0"));if(!Double.isFinite(correctionHours)||Math.abs(correctionHours)>24)throw new IllegalArgumentException("Unsupported correction");long correction=Math.round(correctionHours*3600000);startMs+=correction;endMs+=correction;long start=startMs/1000,end=endMs/1000,now=nowMs/1000;String template=stream.optString("catchup-source");if(mode.equals("shift")){template="?utc={utc}&lutc={lutc}";mode="append";}if(!(mode.equals("default")||mode.equals("append")))throw new IllegalArgumentException("Unsupported archive mode");if(template.isEmpty()||template.length()>8192)throw new IllegalArgumentException("Missing archive template");Matcher matcher=TOKEN.matcher(template);StringBuffer result=new StringBuffer();boolean time=false;while(matcher.find()){String key=matcher.group(1),value;switch(key){case"start":case"utc":value=String.valueOf(start);time=true;break;case"end":case"utcend":value=String.valueOf(end);break;case"duration":value=String.valueOf(end-start);break;case"offset":value=String.valueOf(now-start);time=true;break;case"now":case"timestamp":case"lutc":value=String.valueOf(now);break;case"Y":case"m":case"d":case"H":case"M":case"S":{String format=key.equals("Y")?"yyyy":key.equals("m")?"MM":key.equals("d")?"dd":key.equals("H")?"HH":key.equals("M")?"mm":"ss";SimpleDateFormat formatter=new SimpleDateFormat(format,Locale.US);formatter.setTimeZone(TimeZone.getTimeZone("UTC"));value=formatter.format(new Date(start*1000L));time=true;break;}default:{Matcher scaledToken=Pattern.compile("(duration|offset):([1-9][0-9]{0,8})").matcher(key);if(!scaledToken.matches())throw new IllegalArgumentException("Unsupported archive placeholder");long divisor=Long.parseLong(scaledToken.group(2));value=String.valueOf((scaledToken.group(1).equals("duration")?end-start:now-start)/divisor);time|=scaledToken.group(1).equals("offset");break;}}matcher.appendReplacement(result,Matcher.quoteReplacement(value));}matcher.appendTail(result);String built=result.toString();if(!time||built.contains("{")||built.contains("}"))throw new IllegalArgumentException("Missing archive time");if(mode.equals("append")){if(!built.startsWith("?")&&!built.startsWith("&"))throw new IllegalArgumentException("Invalid archive query");String separator=url.endsWith("?")||url.endsWith("&")?"":(url.contains("?")?"&":"?");built=url+separator+built.substring(1);}if(!GuideSourceStore.valid(built))throw new IllegalArgumentException("Invalid archive URL");return built;}
}
