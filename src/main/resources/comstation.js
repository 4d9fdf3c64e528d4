// Comstation's start-up script, read by the Rhino shell before standard input.
// The words of Comstation.args are settings (a JXTA mode such as relay or edge, tcp:PORT, http:PORT,
// seed:URI) and commands (config, start, exit, inboxes, sockets, peers, nodes), run in order after the settings.
var Comspaces = Packages.com.fenmefen.combadge;
var DiscoveryService = Packages.net.jxta.discovery.DiscoveryService;
var station = { mode: "relay", tcp: 9701, http: 0, seeds: [] };
var manager = null, group = null, jxta = null, space = null;

function config() {
	Comspaces.JxtaUtil.specifyJavaLang();
	var ConfigMode = Packages.net.jxta.platform.NetworkManager.ConfigMode;
	var mode = station.mode == "relay" ? ConfigMode.RENDEZVOUS_RELAY : ConfigMode.valueOf(station.mode.toUpperCase());
	var name = String(java.lang.System.getProperty("station.name", station.mode + "-" + station.tcp));
	var home = new java.io.File(java.lang.System.getProperty("station.home", ".comstation/" + name));
	var address = java.lang.System.getProperty("station.address");
	manager = new Packages.net.jxta.platform.NetworkManager(mode, name, home.toURI());
	manager.setUseDefaultSeeds(false);
	var c = manager.getConfigurator();
	c.setTcpEnabled(true);
	c.setTcpIncoming(true);
	c.setTcpOutgoing(true);
	c.setTcpPort(station.tcp);
	c.setTcpStartPort(-1);
	c.setTcpEndPort(-1);
	if (address) c.setTcpInterfaceAddress(address);
	c.setHttpEnabled(station.http > 0);
	if (station.http > 0) {
		c.setHttpIncoming(true);
		c.setHttpOutgoing(true);
		c.setHttpPort(station.http);
		if (address) c.setHttpInterfaceAddress(address);
	}
	c.setUseMulticast(false);
	for (var i = 0; i < station.seeds.length; i++) {
		c.addSeedRendezvous(new java.net.URI(station.seeds[i]));
		c.addSeedRelay(new java.net.URI(station.seeds[i]));
	}
	if (station.seeds.length > 0) {
		c.setUseOnlyRendezvousSeeds(true);
		c.setUseOnlyRelaySeeds(true);
	}
	print("Configured " + name + " as " + mode + " in " + home);
}

function start() {
	if (manager == null) config();
	group = manager.startNetwork();
	if (station.mode == "edge" && !manager.waitForRendezvousConnection(60000)) print("No rendezvous yet");
	jxta = new Comspaces.JxtaComspace(group);
	space = new Comspaces.CompositeComspace(jxta);
	space.start();
	print("Started " + group.getPeerName() + " " + group.getPeerID());
}

function exit() {
	if (space != null) space.stop();
	if (manager != null) manager.stopNetwork();
	quit();
}

function inboxes() {
	print("" + space.getPrimary().getSubscriptionNames() + space.getInternet().getSubscriptionNames());
}

function sockets() {
	print(jxta.getListenerNames());
}

function peers() {
	var discovery = group.getDiscoveryService();
	discovery.getRemoteAdvertisements(null, DiscoveryService.PEER, null, null, 100);
	java.lang.Thread.sleep(2000);
	for (var e = discovery.getLocalAdvertisements(DiscoveryService.PEER, null, null); e.hasMoreElements();) {
		var adv = e.nextElement();
		print(adv.getName() + " " + adv.getPeerID());
	}
}

function nodes() {
	var ids = group.getRendezVousService().getConnectedPeerIDs();
	for (var i = 0; i < ids.size(); i++) {
		var found = group.getDiscoveryService().getLocalAdvertisements(DiscoveryService.PEER, "PID", ids.get(i).toString());
		print((found.hasMoreElements() ? found.nextElement().getName() + " " : "") + ids.get(i));
	}
}

(function() {
	var words = Comspaces.Comstation.args || [], commands = [];
	var known = { config: config, start: start, exit: exit, inboxes: inboxes, sockets: sockets, peers: peers, nodes: nodes };
	for (var i = 0; i < words.length; i++) {
		var word = String(words[i]);
		if (known.hasOwnProperty(word)) commands.push(known[word]);
		else if (word.indexOf("tcp:") == 0) station.tcp = parseInt(word.substring(4));
		else if (word.indexOf("http:") == 0) station.http = parseInt(word.substring(5));
		else if (word.indexOf("seed:") == 0) station.seeds.push(word.substring(5));
		else station.mode = word;
	}
	for (var k = 0; k < commands.length; k++) commands[k]();
})();
