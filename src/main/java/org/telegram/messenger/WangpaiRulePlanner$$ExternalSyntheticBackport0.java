package org.telegram.messenger;

public final class WangpaiRulePlanner$$ExternalSyntheticBackport0 {
}
