package online.sybevo.vpn;

import java.util.List;

/**
 * Сетевые интерфейсы, отданные ядру: тип по имени, пригодность, индекс ОС и сводка для журнала.
 * Тип — как в libbox: 0 Wi-Fi, 1 мобильная, 2 кабель, 3 прочее.
 */
final class CoreIface {

    private CoreIface() {}

    /** Запись об интерфейсе, переданном ядру. */
    static final class Entry {
        final String name;
        final int index;
        final int type;
        final int addrCount;
        final boolean metered;

        Entry(String name, int index, int type, int addrCount, boolean metered) {
            this.name = name;
            this.index = index;
            this.type = type;
            this.addrCount = addrCount;
            this.metered = metered;
        }
    }

    /** Тип интерфейса по имени. */
    static int typeOf(String ifname) {
        String n = ifname == null ? "" : ifname;
        if (n.startsWith("wlan")) return 0;
        if (rawMobileName(n)) return 1;
        if (n.startsWith("eth")) return 2;
        return 3;
    }

    /** Без адреса интерфейс ядру не годится. */
    static boolean usable(int addrCount) {
        return addrCount > 0;
    }

    /** Индекс интерфейса name в списке; 0 — такого нет. */
    static int indexOf(List<Entry> list, String name) {
        if (list == null || name == null) return 0;
        for (Entry e : list) if (name.equals(e.name)) return e.index;
        return 0;
    }

    /** Совпал ли индекс, сообщённый ядру, с индексом интерфейса в списке. */
    static boolean indexMatched(List<Entry> list, String name, int reportedIndex) {
        int index = indexOf(list, name);
        return index > 0 && index == reportedIndex;
    }

    /** Отпечаток списка: меняется, когда меняются имена, индексы, типы или число адресов. */
    static String signature(List<Entry> list) {
        if (list == null) return "";
        StringBuilder sb = new StringBuilder();
        for (Entry e : list) {
            if (sb.length() > 0) sb.append(',');
            sb.append(e.name).append('#').append(e.index).append('/').append(e.type).append('/').append(e.addrCount);
        }
        return sb.toString();
    }

    /** Сводка для журнала: «wlan0 #3 Wi-Fi, адресов 2». */
    static String summary(List<Entry> list) {
        if (list == null || list.isEmpty()) return "нет";
        StringBuilder sb = new StringBuilder();
        for (Entry e : list) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(e.name).append(" #").append(e.index).append(' ').append(typeName(e.type))
              .append(", адресов ").append(e.addrCount).append(e.metered ? ", лимитный" : "");
        }
        return sb.toString();
    }

    /** Можно ли закрепить за ядром этот интерфейс (route.default_interface): только известный физический. */
    static boolean pinnable(String ifname) {
        return ifname != null && !ifname.isEmpty() && typeOf(ifname) != 3;
    }

    /** Имя «сырого» мобильного интерфейса модема. */
    static boolean rawMobileName(String ifname) {
        if (ifname == null) return false;
        return ifname.startsWith("rmnet") || ifname.startsWith("ccmni")
            || ifname.startsWith("pdp") || ifname.startsWith("ppp");
    }

    private static String typeName(int type) {
        switch (type) {
            case 0: return "Wi-Fi";
            case 1: return "мобильная";
            case 2: return "кабель";
            default: return "прочее";
        }
    }
}
