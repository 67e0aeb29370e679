/*
 * Turns stored automation rules and per-peer fact maps into a capped list of chat actions, and
 * also answers two narrower questions: which all/work/personal mode a schedule or rule selects,
 * and whether a notification should sound. plan() keeps enabled, currently active automation rules
 * and orders them by priority. For each peer it evaluates each rule's condition tree with known()
 * and then match(), and the first rule to claim a slot wins it. Conditions are JSON: an array
 * means all, {"any":[...]} means some, {"not":x} negates, and a leaf {"f","op","v"} tests one
 * fact. Times are epoch seconds and offsets are minutes added to UTC.
 */
package org.telegram.messenger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class WangpaiRulePlanner {
    /**
     * One planned action for one peer. Conflicts are compared on value, which is the notify level
     * for notify and the type otherwise, so archive and unarchive disagree in their shared slot
     * while two archive actions agree.
     */
    static final class Action {
        final long peer; final JSONObject rule; final JSONObject action; final String slot,value,type,fingerprint;
        Action(long peer, JSONObject rule, JSONObject action, String slot, String value){
            this.peer=peer;this.rule=rule;this.action=action;this.type=action.optString("type");this.slot=slot;this.value=value;
            String arg="";
            // The argument is the first of these keys whose string form is neither empty nor "0",
            // so add_label with label 5 gives "5", and a snooze with only minutes 30 gives "30".
            for(String k:new String[]{"label","folder","level","mode","minutes"}){String v=action.optString(k);if(!v.isEmpty()&&!"0".equals(v)){arg=v;break;}}
            // Example: rule id 7 with no rule_version but version 3, peer 42, add_label label 5
            // gives "7:3:42:add_label:5".
            fingerprint=rule.optInt("id")+":"+rule.optInt("rule_version",rule.optInt("version"))+":"+peer+":"+type+":"+arg;
        }
        /**
         * False for notify, set_mode and every type not listed.
         */
        boolean canExecute(){return "archive".equals(type)||"unarchive".equals(type)||"add_label".equals(type)||"remove_label".equals(type)||isFolderEdit()||"snooze".equals(type)||"create_reminder".equals(type);}
        boolean isFolderEdit(){return "add_to_folder".equals(type)||"remove_from_folder".equals(type);}
    }
    /**
     * winner is the action that claimed the slot first, which in plan() is the higher-priority
     * rule, the lower id on a tie, or the earlier action of the same rule.
     */
    static final class Conflict{final Action winner,loser;Conflict(Action a,Action b){winner=a;loser=b;}}
    /**
     * actions holds at most 50 entries and conflicts at most 50 pairs; truncated is set only when
     * a 51st action arrived, and planning stopped there.
     */
    static final class Plan{final List<Action> actions=new ArrayList<>();final List<Conflict> conflicts=new ArrayList<>();boolean truncated;}

    private WangpaiRulePlanner() {}

    static Plan plan(Iterable<JSONObject> rulesIterable, Map<Long,Map<String,Object>> peers,long now,int offset){
        List<JSONObject> rules=new ArrayList<>();
        // A rule passes only with enabled true, kind "automation" and, if it has an active window,
        // from <= now < to, where to 0 means open-ended.
        for(JSONObject r:rulesIterable){JSONObject a=r.optJSONObject("active");boolean activeOk=a==null||a.optLong("from")<=now&&(a.optLong("to")==0||a.optLong("to")>now);if(r.optBoolean("enabled")&&"automation".equals(r.optString("kind"))&&activeOk)rules.add(r);}
        // Highest priority first, ties by ascending id: priorities 5 (id 9), 5 (id 2) and 1 order
        // as id 2, id 9, then the priority-1 rule.
        rules.sort(Comparator.comparingInt((JSONObject r)->r.optInt("priority")).reversed().thenComparingInt(r->r.optInt("id")));
        Plan out=new Plan();
        // Slots and blocks reset per peer; the map's iteration order decides which peers are
        // covered once the 50-action cap is hit.
        for(Map.Entry<Long,Map<String,Object>>entry:peers.entrySet()){
            Map<String,Object>facts=entry.getValue();Map<String,Action>seen=new HashMap<>();Set<String>blocked=new HashSet<>();
            for(JSONObject rule:rules){
                // A condition naming a fact this peer lacks is unknown, and its slots are blocked
                // below instead of the rule being skipped. A missing conditions key also counts as
                // unknown, while an empty array is known and matches every peer.
                Object condition=rule.opt("conditions");boolean knownCondition=known(condition,facts,0);if(knownCondition&&!match(condition,facts,now,offset))continue;
                JSONArray actions=rule.optJSONArray("actions");
                for(int i=0;actions!=null&&i<actions.length();i++){
                    JSONObject a=actions.optJSONObject(i);if(a==null)continue;String type=a.optString("type");
                    // Important chats are never archived or snoozed and pinned ones never
                    // archived; this runs before the slot is claimed, so a lower rule may still
                    // take it.
                    if(Boolean.TRUE.equals(facts.get("important"))&&("archive".equals(type)||"snooze".equals(type)))continue;
                    if(Boolean.TRUE.equals(facts.get("pinned"))&&"archive".equals(type))continue;
                    String slot=slot(a);if(slot==null||blocked.contains(slot))continue;
                    // A rule that could not be evaluated might have claimed these slots, so they
                    // are closed to every lower rule for this peer; a slot an earlier rule already
                    // holds stays with it.
                    if(!knownCondition){if(!seen.containsKey(slot))blocked.add(slot);continue;}
                    String value="notify".equals(type)?a.optString("level"):type;Action act=new Action(entry.getKey(),rule,a,slot,value);
                    Action former=seen.get(slot);
                    // The first claimant keeps the slot; a differing value records a conflict,
                    // while an equal value is dropped silently.
                    if(former!=null){if(!former.value.equals(value)&&out.conflicts.size()<50)out.conflicts.add(new Conflict(former,act));continue;}
                    seen.put(slot,act);
                    // The slot stays claimed even when the action is a no-op, e.g. archive on an
                    // archived chat, so lower rules still cannot unarchive it.
                    if(!changesState(act,facts))continue;
                    // Hitting the cap returns at once, leaving the remaining actions, rules and
                    // peers unplanned.
                    if(out.actions.size()==50){out.truncated=true;return out;}out.actions.add(act);
                }
            }
        }return out;
    }

    static boolean isMode(String value){return "all".equals(value)||"work".equals(value)||"personal".equals(value);}

    static String scheduledMode(JSONObject setting,boolean enabled,long now){
        // Returns the mode of the first slot, in list order, whose window and days contain now;
        // null when disabled, unscheduled or nothing matches.
        JSONObject schedule=setting.optJSONObject("mode_schedule");if(!enabled||schedule==null||!schedule.optBoolean("enabled"))return null;
        // An unknown zone ID makes getTimeZone fall back to GMT. getOffset takes milliseconds, so
        // now is scaled up and the result divided down: 3,600,000 ms gives 60 minutes.
        TimeZone tz=TimeZone.getTimeZone(schedule.optString("tz","UTC"));int offset=tz.getOffset(now*1000L)/60000;
        JSONArray slots=schedule.optJSONArray("slots");
        for(int i=0;slots!=null&&i<slots.length();i++){JSONObject slot=slots.optJSONObject(i);if(slot!=null&&isMode(slot.optString("mode"))&&timeIn(slot,now,offset))return slot.optString("mode");}
        return null;
    }

    /**
     * Only each rule's first action is examined. The best rule wins by highest priority, then
     * lowest id, and is returned only if its mode differs from currentMode, so a top rule that
     * already agrees yields null even when a lower rule would switch.
     */
    static Action planMode(Iterable<JSONObject> rulesIterable,String currentMode,long now,int offset){
        // Conditions can only use mode and now; a leaf naming any other field makes matchesRule
        // reject the rule.
        Map<String,Object>facts=new HashMap<>();facts.put("mode",currentMode);facts.put("now",now);Action winner=null;
        for(JSONObject rule:rulesIterable){
            if(rule.optBoolean("deleted")||!rule.optBoolean("enabled")||!"automation".equals(rule.optString("kind"))||!matchesRule(rule,facts,now,offset))continue;
            JSONArray actions=rule.optJSONArray("actions");JSONObject action=actions==null?null:actions.optJSONObject(0);
            if(action==null||!"set_mode".equals(action.optString("type"))||!isMode(action.optString("mode")))continue;
            int priority=rule.optInt("priority");
            if(winner==null||priority>winner.rule.optInt("priority")||priority==winner.rule.optInt("priority")&&rule.optInt("id")<winner.rule.optInt("id"))winner=new Action(0,rule,action,"mode",action.optString("mode"));
        }
        return winner!=null&&!winner.value.equals(currentMode)?winner:null;
    }

    /**
     * Unlike plan(), an unknown condition here simply fails the rule.
     */
    static boolean matchesRule(JSONObject rule,Map<String,Object>facts,long now,int offset){JSONObject a=rule.optJSONObject("active");if(a!=null&&(a.optLong("from")>now||a.optLong("to")!=0&&a.optLong("to")<=now))return false;Object cond=rule.opt("conditions");return known(cond,facts,0)&&match(cond,facts,now,offset);}

    /**
     * Answers with the level of the best matching notify rule ranked above silence: anything but
     * "silent" means notify. With no such rule the answer is true only when silence is
     * Integer.MIN_VALUE, so silence 10 with only priority-5 rules gives false.
     */
    static boolean shouldNotify(Iterable<JSONObject> rulesIterable,Map<String,Object>facts,long now,int offset,int silence){
        JSONObject hit=null;String level="";
        for(JSONObject rule:rulesIterable){
            // Rules already outranked by the current hit are skipped before their conditions are
            // evaluated; kind is not checked here.
            JSONObject active=rule.optJSONObject("active");int p=rule.optInt("priority");if(!rule.optBoolean("enabled")||p<=silence||active!=null&&(active.optLong("from")>now||active.optLong("to")!=0&&active.optLong("to")<=now)||hit!=null&&(hit.optInt("priority")>p||hit.optInt("priority")==p&&hit.optInt("id")<=rule.optInt("id")))continue;
            Object cond=rule.opt("conditions");if(!known(cond,facts,0)||!match(cond,facts,now,offset))continue;
            JSONArray actions=rule.optJSONArray("actions");
            // Only a rule's first notify action counts; a matching rule without one leaves hit
            // unchanged.
            for(int i=0;actions!=null&&i<actions.length();i++){JSONObject a=actions.optJSONObject(i);if(a!=null&&"notify".equals(a.optString("type"))){hit=rule;level=a.optString("level");break;}}
        }
        return hit!=null?!"silent".equals(level):silence==Integer.MIN_VALUE;
    }

    /**
     * Actions that cannot both apply share a slot: archive with unarchive, and add with remove of
     * one label id or folder id. Unlisted types, such as set_mode, return null and plan() ignores
     * them.
     */
    private static String slot(JSONObject a){String t=a.optString("type");switch(t){case"archive":case"unarchive":return "archive";case"add_label":case"remove_label":return"label:"+a.optInt("label");case"add_to_folder":case"remove_from_folder":return"folder:"+a.optInt("folder");case"snooze":case"notify":case"create_reminder":return t;default:return null;}}
    /**
     * labels and folders are only read as JSONArray; any other value counts as empty, so add_*
     * then changes state and remove_label does not. remove_from_folder also counts as a change
     * when folders is absent.
     */
    private static boolean changesState(Action act,Map<String,Object>f){switch(act.type){case"archive":return!Boolean.TRUE.equals(f.get("archived"));case"unarchive":return Boolean.TRUE.equals(f.get("archived"));case"add_label":return!contains(f.get("labels"),act.action.optInt("label"));case"remove_label":return contains(f.get("labels"),act.action.optInt("label"));case"snooze":return!Boolean.TRUE.equals(f.get("snoozed"));case"add_to_folder":return!contains(f.get("folders"),act.action.optInt("folder"));case"remove_from_folder":return !f.containsKey("folders")||contains(f.get("folders"),act.action.optInt("folder"));default:return true;}}

    /**
     * Every leaf's f must be a key in facts, even with a null value. Arrays and not add a depth
     * level while any does not, so [[[[[leaf]]]]] reaches its leaf at depth 5 and is unknown.
     */
    private static boolean known(Object c,Map<String,Object>f,int depth){if(depth>4)return false;if(c instanceof JSONArray){JSONArray a=(JSONArray)c;for(int i=0;i<a.length();i++)if(!known(a.opt(i),f,depth+1))return false;return true;}if(!(c instanceof JSONObject))return false;JSONObject o=(JSONObject)c;if(o.has("any"))return known(o.optJSONArray("any"),f,depth);if(o.has("not"))return known(o.opt("not"),f,depth+1);return f.containsKey(o.optString("f"));}

    /**
     * Runs only after known() accepted the same tree, so each node is an array or object before
     * the cast; any takes precedence over not, as in known().
     */
    private static boolean match(Object c,Map<String,Object>f,long now,int off){
        if(c instanceof JSONArray){JSONArray a=(JSONArray)c;for(int i=0;i<a.length();i++)if(!match(a.opt(i),f,now,off))return false;return true;}
        // An empty any list matches nothing, while an empty array matches everything.
        JSONObject o=(JSONObject)c;JSONArray any=o.optJSONArray("any");if(any!=null){for(int i=0;i<any.length();i++)if(match(any.opt(i),f,now,off))return true;return false;}
        if(o.has("not"))return!match(o.opt("not"),f,now,off);
        Object actual=f.get(o.optString("f")),v=o.opt("v");String op=o.optString("op");
        // hasnt and nin are false when their operand is not an array, so they are not the plain
        // negation of has and in.
        switch(op){case"eq":return eq(actual,v);case"ne":return!eq(actual,v);case"has":return contains(actual,v);case"hasnt":return actual instanceof JSONArray&&!contains(actual,v);case"in":return contains(v,actual);case"nin":return v instanceof JSONArray&&!contains(v,actual);case"time_in":return v instanceof JSONObject&&timeIn((JSONObject)v,now,off);}
        // The day ops treat the fact as epoch seconds and ignore 0: with now 1,000,000, fact
        // 100,000 and v 10, age 900,000 exceeds 864,000, so older_than_days holds.
        if(!(actual instanceof Number&&v instanceof Number))return false;double a=((Number)actual).doubleValue(),b=((Number)v).doubleValue();
        switch(op){case"gt":return a>b;case"gte":return a>=b;case"lt":return a<b;case"lte":return a<=b;case"older_than_days":return a>0&&now-a>86400.0*b;case"newer_than_days":return a>0&&now-a<=86400.0*b;default:return false;}
    }

    // Day 0 is Sunday (the epoch day was a Thursday); past midnight in an overnight window the day counts as the previous one.
    private static boolean timeIn(JSONObject o,long now,int off){int start=minute(o.optString("from")),end=minute(o.optString("to"));if(start<0||end<0)return false;long local=Math.floorDiv(now,60)+off;int m=(int)Math.floorMod(local,1440L);if(start<=end?m<start||m>=end:m<start&&m>=end)return false;JSONArray days=o.optJSONArray("days");int day=(int)Math.floorMod(Math.floorDiv(local,1440)+4-(start>end&&m<end?1:0),7L);return days==null||days.length()==0||contains(days,day);}
    /**
     * Accepts H:MM or HH:MM: "7:30" gives 450, while "24:00" or "7:5" gives -1, which makes timeIn
     * false.
     */
    private static int minute(String s){if(!s.matches("\\d{1,2}:\\d{2}"))return -1;int pos=s.indexOf(':'),h=Integer.parseInt(s.substring(0,pos)),m=Integer.parseInt(s.substring(pos+1));return h<24&&m<60?h*60+m:-1;}
    /**
     * Any non-JSONArray container, including a Java List, yields false.
     */
    private static boolean contains(Object a,Object v){if(!(a instanceof JSONArray))return false;JSONArray b=(JSONArray)a;for(int i=0;i<b.length();i++)if(eq(b.opt(i),v))return true;return false;}
    /**
     * Numbers compare by double value, so 5 equals 5.0, but a number never equals its string form.
     */
    private static boolean eq(Object a,Object b){return a instanceof Number&&b instanceof Number?((Number)a).doubleValue()==((Number)b).doubleValue():Objects.equals(a,b);}
}
