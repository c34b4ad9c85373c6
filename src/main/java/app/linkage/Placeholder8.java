package app.linkage;

class Placeholder8 {
}
