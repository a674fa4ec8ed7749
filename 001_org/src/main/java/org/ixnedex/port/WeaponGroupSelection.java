package org.ixnedex.port;

import java.util.Objects;

/** Keeps a just-requested firegroup stable for a short pending window. */
public final class WeaponGroupSelection {
    public static final long PENDING_MS=700L;
    private int pending=-1;
    private long requestedAt;
    private boolean hasContext;
    private String battleId;
    private String shipId;

    public int next(CombatSnapshot snapshot,int step,long now) {
        // Called first so a battle or ship change clears the pending request before stepping.
        int current=selected(snapshot,now);
        if(!eligible(snapshot)) return -1;
        int target=snapshot.nextGroup(current,step);
        // Only a valid target is remembered, and it restarts the pending window.
        if(target>=0){ pending=target; requestedAt=now; }
        return target;
    }

    public int selected(CombatSnapshot snapshot,long now) {
        if(!eligible(snapshot)) { reset(); return -1; }
        if(!hasContext || !Objects.equals(battleId,snapshot.battleId) || !Objects.equals(shipId,snapshot.pilotShipId)) {
            // Grouping, selection and command assignment are per-ship combat state. Never carry one pilot's
            // brief local choice into a fleet change or battle swap, even if the old group numbers happen to match.
            reset(); hasContext=true; battleId=snapshot.battleId; shipId=snapshot.pilotShipId;
        }
        long age=now-requestedAt;
        // A pending group wins for PENDING_MS while its weaponMask bit is set. Requesting 2 at
        // 1000 still reports 2 at 1500 and falls back at 1700.
        if(pending>=0&&age>=0&&age<PENDING_MS&&(snapshot.weaponMask&(1<<pending))!=0) return pending;
        pending=-1;
        // Only groups 0 to 6 are reported.
        return snapshot.selectedGroup>=0&&snapshot.selectedGroup<7?snapshot.selectedGroup:-1;
    }

    public void reset() {
        pending=-1; requestedAt=0L; hasContext=false; battleId=null; shipId=null;
    }

    private static boolean eligible(CombatSnapshot s) {
        // Only manual piloting in combat with the interface closed and at least one weapon group
        // qualifies.
        return s!=null&&s.known&&s.combat&&s.pilot&&!s.autopilot&&!s.interfaceOpen&&s.weaponMask!=0;
    }
}
