/*
 * Shows one world's pending join requests and its members, and turns each visible row into buttons
 * that approve, reject, kick or change a role. Every change of state, such as loading starting,
 * data arriving, an error or the auto-approve toggle, goes through rebuildButtons. That method
 * clears and recreates the whole button list from the current lists. Button ids encode both the
 * action and the row, and actionPerformed decodes them back into an index. After any successful
 * change, fetch runs again so both lists are reloaded from the server.
 */
package it.welvovan.fnovamod.client;

import it.welvovan.fnovamod.api.ApiClient;
import it.welvovan.fnovamod.api.World;
import it.welvovan.fnovamod.auth.SessionStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/**
 * Maschera membri+richieste per un singolo world.
 * I bottoni espelli e promuovi/retrocedi sono mostrati solo all'owner.
 */
public class GuiWorldMembers extends GuiScreen {

    private static final int BTN_BACK = 0;
    private static final int BTN_RELOAD = 1;
    private static final int BTN_AUTO_APP = 2;
    /**
     * Ids are spaced ten apart per row so the last digit picks the action: row 2 reject is 100 +
     * 20 + 1 = 121. Request rows are capped at four, so these ids stay below 140 and never reach
     * the member range at 500.
     */
    private static final int BTN_REQ_BASE = 100; // 100 + 10i = approve, 100 + 10i + 1 = reject
    private static final int BTN_MEM_BASE = 500; // 500 + 10i = kick, 500 + 10i + 1 = promote/demote

    private final GuiScreen parent;
    private final World world;
    /**
     * Both lists start empty so rebuildButtons and drawing work before the first response arrives;
     * the fetch callbacks replace them as a whole.
     */
    private List<ApiClient.Member> requests = new ArrayList<>();
    private List<ApiClient.Member> members = new ArrayList<>();
    private String error = null;
    private boolean loading = false;

    public GuiWorldMembers(GuiScreen parent, World world) {
        this.parent = parent;
        this.world = world;
    }

    @Override
    public void func_73866_w_() {
        rebuildButtons();
        fetch();
    }

    /**
     * Requests load first and members only after requests succeed, so loading stays true across
     * both calls. A request failure sets the error and skips the member call, which leaves the
     * previous member list in place.
     */
    private void fetch() {
        loading = true; error = null; rebuildButtons();
        ApiClient.listRequestsAsync(world.id, rs -> {
            requests = rs;
            fetchMembers();
        }, e -> { error = "Errore richieste: " + e.getMessage(); loading = false; rebuildButtons(); });
    }

    private void fetchMembers() {
        ApiClient.listMembersAsync(world.id, ms -> {
            members = ms;
            loading = false;
            rebuildButtons();
        }, e -> { error = "Errore membri: " + e.getMessage(); loading = false; rebuildButtons(); });
    }

    /**
     * Finds the current user in the loaded member list, so it returns false while members is still
     * empty or the session has no user id. Owner buttons therefore appear only once the member
     * fetch has finished and rebuilt the buttons.
     */
    private boolean iAmOwner() {
        String myId = SessionStore.get().userId;
        if (myId == null) return false;
        for (ApiClient.Member m : members) {
            if (myId.equals(m.id)) return "owner".equals(m.role);
        }
        return false;
    }

    private void rebuildButtons() {
        field_146292_n.clear();
        // Auto-approve toggle in alto a destra
        field_146292_n.add(new GuiButton(BTN_AUTO_APP, field_146294_l / 2 + 50, 24, 104, 20,
            "Auto: " + (world.auto_approve ? "ON" : "OFF")));

        // Sezione richieste — sotto al titolo
        int y = 56;
        int rowH = 22;
        // Only the first four requests get buttons, and the member section below is placed as if
        // all four rows were present.
        int maxReq = Math.min(requests.size(), 4);
        for (int i = 0; i < maxReq; i++) {
            field_146292_n.add(new GuiButton(BTN_REQ_BASE + i * 10, field_146294_l / 2 - 154, y, 75, 20, "Accetta"));
            field_146292_n.add(new GuiButton(BTN_REQ_BASE + i * 10 + 1, field_146294_l / 2 - 75, y, 75, 20, "Rifiuta"));
            y += rowH;
        }

        // Lista membri
        y = 56 + 4 * rowH + 20;
        // Member rows start at 56 + 4 * 22 + 20 = 164, the same y the draw method uses for member
        // names; only five members get rows.
        int maxMem = Math.min(members.size(), 5);
        for (int i = 0; i < maxMem; i++) {
            ApiClient.Member m = members.get(i);
            String myId = SessionStore.get().userId;
            boolean isMe = myId != null && myId.equals(m.id);
            // Owner non si muove mai, e non si auto-kicca
            if (!"owner".equals(m.role) && !isMe && iAmOwner()) {
                field_146292_n.add(new GuiButton(BTN_MEM_BASE + i * 10, field_146294_l / 2 + 80, y, 75, 20, "Espelli"));
                field_146292_n.add(new GuiButton(BTN_MEM_BASE + i * 10 + 1, field_146294_l / 2 + 5, y, 75, 20,
                    "admin".equals(m.role) ? "-> Membro" : "-> Admin"));
            }
            y += rowH;
        }

        field_146292_n.add(new GuiButton(BTN_BACK, field_146294_l / 2 - 154, field_146295_m - 30, 150, 20, "Indietro"));
        field_146292_n.add(new GuiButton(BTN_RELOAD, field_146294_l / 2 + 4, field_146295_m - 30, 150, 20, "Ricarica"));
    }

    @Override
    protected void func_146284_a(GuiButton button) throws IOException {
        int id = button.field_146127_k;
        if (id == BTN_BACK) { field_146297_k.func_147108_a(parent); return; }
        if (id == BTN_RELOAD) { fetch(); return; }
        if (id == BTN_AUTO_APP) {
            // Sends the negated flag, then takes the value from the returned world instead of
            // assuming the change took effect.
            ApiClient.toggleAutoApproveAsync(world.id, !world.auto_approve,
                w -> { world.auto_approve = w.auto_approve; rebuildButtons(); },
                e -> { error = "Errore: " + e.getMessage(); rebuildButtons(); });
            return;
        }
        // The bound uses the full list size, not the four shown rows. Division gives the row and
        // the remainder the action, so id 121 gives index 2 and sub 1, which means reject.
        if (id >= BTN_REQ_BASE && id < BTN_REQ_BASE + requests.size() * 10) {
            int idx = (id - BTN_REQ_BASE) / 10;
            int sub = (id - BTN_REQ_BASE) % 10;
            ApiClient.Member r = requests.get(idx);
            if (sub == 0) {
                ApiClient.approveRequestAsync(world.id, r.id,
                    this::fetch, e -> { error = "Errore approve: " + e.getMessage(); rebuildButtons(); });
            } else {
                ApiClient.rejectRequestAsync(world.id, r.id,
                    this::fetch, e -> { error = "Errore reject: " + e.getMessage(); rebuildButtons(); });
            }
            return;
        }
        if (id >= BTN_MEM_BASE && id < BTN_MEM_BASE + members.size() * 10) {
            int idx = (id - BTN_MEM_BASE) / 10;
            int sub = (id - BTN_MEM_BASE) % 10;
            ApiClient.Member m = members.get(idx);
            if (sub == 0) {
                ApiClient.kickMemberAsync(world.id, m.id,
                    this::fetch, e -> { error = "Errore kick: " + e.getMessage(); rebuildButtons(); });
            } else {
                // Any role other than admin becomes admin. Owners never reach this line because
                // they get no buttons.
                String newRole = "admin".equals(m.role) ? "member" : "admin";
                ApiClient.setMemberRoleAsync(world.id, m.id, newRole,
                    this::fetch, e -> { error = "Errore role: " + e.getMessage(); rebuildButtons(); });
            }
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        WelvovanStyle.drawBackground(this);
        func_73732_a(field_146289_q, "MEMBRI " + world.id, field_146294_l / 2, 8, WelvovanStyle.INK);
        func_73731_b(field_146289_q, "Auto-approva richieste:", field_146294_l / 2 - 100, 30, 0xCCCCCC);

        // Header richieste
        int y = 44;
        func_73731_b(field_146289_q, "Richieste pending (" + requests.size() + "):", field_146294_l / 2 - 154, y, 0xFFAA55);

        // Nomi accanto ai bottoni
        y = 56;
        for (int i = 0; i < Math.min(requests.size(), 4); i++) {
            ApiClient.Member r = requests.get(i);
            func_73731_b(field_146289_q, r.displayName(), field_146294_l / 2 + 5, y + 6, 0xFFFFFF);
            y += 22;
        }
        // Separatore
        y = 56 + 4 * 22 + 8;
        func_73731_b(field_146289_q, "Membri (" + members.size() + "):", field_146294_l / 2 - 154, y, 0x55FF55);
        y += 12;
        for (int i = 0; i < Math.min(members.size(), 5); i++) {
            ApiClient.Member m = members.get(i);
            int color = "owner".equals(m.role) ? 0xFFFFAA
                      : "admin".equals(m.role) ? 0xAAAAFF : 0xFFFFFF;
            String roleLabel = "owner".equals(m.role) ? "Proprietario"
                             : "admin".equals(m.role) ? "Admin"
                             : "member".equals(m.role) ? "Membro" : m.role;
            String label = m.displayName() + " [" + roleLabel + "]"
                + (m.mc_username != null ? " (mc: " + m.mc_username + ")" : "");
            func_73731_b(field_146289_q, label, field_146294_l / 2 - 150, y + 6, color);
            y += 22;
        }

        if (loading) func_73732_a(field_146289_q, "Carico...", field_146294_l / 2, field_146295_m - 60, 0xFFFF55);
        else if (error != null) func_73732_a(field_146289_q, error, field_146294_l / 2, field_146295_m - 60, 0xFF5555);

        // Called last so the buttons are drawn on top of the background and labels.
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
